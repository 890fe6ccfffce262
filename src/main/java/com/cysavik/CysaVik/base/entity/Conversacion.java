package com.cysavik.CysaVik.base.entity;

import android.os.Handler;

import com.cysavik.CysaVik.ChadApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * A chat, private or group. Its members are kept as codes (getCodigosContactos); getContactosMem
 * resolves them to contacts. New ones start as the chats table defaults: private, state "0", no
 * unread messages, alerts "0", vibration "1". Conversations sort with the latest message first.
 */
public class Conversacion extends C2WBean {

	/**
	 * Stored as the ordinal in chats.tipo (default 0 = PRIVADO): do not reorder.
	 */
	public enum TIPO {
		PRIVADO, GRUPO
	}

	private int idConv;
	private String codigo;
	private TIPO tipo = TIPO.PRIVADO;
	private String asunto;
	private int adminGrupo;
	private String estado = "0";
	private String fechaMensaje;
	private String ultimoMensaje;
	private String numMensajesSinLeer = "0";
	private int idUltimoMensajeRecibido;
	private int idUltimoMensajeLeido;
	private int grupoConfirmado;
	private String alerts = "0";
	private String alertsVibrate = "1";
	private List<String> codigosContactos = new ArrayList<String>();
	private HashMap<String, Contacto> contactosAnadidos = new HashMap<String, Contacto>();
	private ArrayList<Mensaje> mensajes = new ArrayList<Mensaje>();
	private boolean writting;
	private Handler handlerWritting;

	/** Colours for member names in a group, chosen by user id. */
	private static final int[] COLORES = { 0xFFC62828, 0xFF1565C0, 0xFF2E7D32, 0xFF6A1B9A,
			0xFFEF6C00, 0xFF00838F, 0xFFAD1457, 0xFF4E342E };

	public boolean isTipo(TIPO tipo) {
		return this.tipo == tipo;
	}

	/**
	 * Adds a member: its code joins the member codes and the object is kept to resolve it.
	 */
	public void addContacto(Contacto contacto) {
		if (contacto == null)
			return;
		// Each code is listed once. Adding the same code again replaces the kept object but keeps
		// its position.
		if (contacto.getCodigo() != null && !codigosContactos.contains(contacto.getCodigo()))
			codigosContactos.add(contacto.getCodigo());
		contactosAnadidos.put(contacto.getCodigo(), contacto);
	}

	/**
	 * The members, in the order of their codes: the contact added for each code or else the
	 * application's known contact; codes that resolve to neither are left out.
	 */
	public ArrayList<Contacto> getContactosMem() {
		ArrayList<Contacto> contactos = new ArrayList<Contacto>();
		for (String cod : codigosContactos) {
			Contacto c = contactosAnadidos.get(cod);
			// With no application instance, only the contacts added here can resolve.
			if (c == null && ChadApplication.INSTANCE != null)
				c = ChadApplication.INSTANCE.getContacto(cod);
			if (c != null)
				contactos.add(c);
		}
		return contactos;
	}

	public List<String> getCodigosContactos() {
		return codigosContactos;
	}

	/**
	 * The loaded message with this local id, or null.
	 */
	public Mensaje getMensaje(int idMessage) {
		for (Mensaje m : mensajes) {
			// Null entries in the list are skipped.
			if (m != null && m.getIdMessage() == idMessage)
				return m;
		}
		return null;
	}

	public int getColorContacto(int userId) {
		// For a negative id, % gives a negative remainder, and abs brings it into 0..7. For
		// example, id -3 gives -3 % 8 = -3, so index 3; id 10 gives index 2.
		return COLORES[Math.abs(userId % COLORES.length)];
	}

	/**
	 * Latest message first; chats whose date cannot be read go last.
	 */
	@Override
	public int compareTo(C2WBean another) {
		if (!(another instanceof Conversacion))
			return 0;
		Date d1 = parseFecha(fechaMensaje);
		Date d2 = parseFecha(((Conversacion) another).fechaMensaje);
		// A null or unreadable date goes after every readable one.
		if (d1 == null)
			return d2 == null ? 0 : 1;
		if (d2 == null)
			return -1;
		// Reversed, so the newer date comes first.
		return d2.compareTo(d1);
	}

	private static Date parseFecha(String fecha) {
		if (fecha == null)
			return null;
		try {
			// A new instance on each call, because a SimpleDateFormat is not safe to share between
			// threads. Dates must be "dd/MM/yyyy HH:mm:ss".
			return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(fecha);
		} catch (ParseException e) {
			return null;
		}
	}

	public int getIdConv() {
		return idConv;
	}

	public void setIdConv(int idConv) {
		this.idConv = idConv;
	}

	public String getCodigo() {
		return codigo;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	public TIPO getTipo() {
		return tipo;
	}

	public void setTipo(TIPO tipo) {
		this.tipo = tipo;
	}

	public String getAsunto() {
		return asunto;
	}

	public void setAsunto(String asunto) {
		this.asunto = asunto;
	}

	public int getAdminGrupo() {
		return adminGrupo;
	}

	public void setAdminGrupo(int adminGrupo) {
		this.adminGrupo = adminGrupo;
	}

	public String getEstado() {
		return estado;
	}

	public void setEstado(String estado) {
		this.estado = estado;
	}

	public String getFechaMensaje() {
		return fechaMensaje;
	}

	public void setFechaMensaje(String fechaMensaje) {
		this.fechaMensaje = fechaMensaje;
	}

	public String getUltimoMensaje() {
		return ultimoMensaje;
	}

	public void setUltimoMensaje(String ultimoMensaje) {
		this.ultimoMensaje = ultimoMensaje;
	}

	public String getNumMensajesSinLeer() {
		return numMensajesSinLeer;
	}

	public void setNumMensajesSinLeer(String numMensajesSinLeer) {
		this.numMensajesSinLeer = numMensajesSinLeer;
	}

	public int getIdUltimoMensajeRecibido() {
		return idUltimoMensajeRecibido;
	}

	public void setIdUltimoMensajeRecibido(int idUltimoMensajeRecibido) {
		this.idUltimoMensajeRecibido = idUltimoMensajeRecibido;
	}

	public int getIdUltimoMensajeLeido() {
		return idUltimoMensajeLeido;
	}

	public void setIdUltimoMensajeLeido(int idUltimoMensajeLeido) {
		this.idUltimoMensajeLeido = idUltimoMensajeLeido;
	}

	public int getGrupoConfirmado() {
		return grupoConfirmado;
	}

	public void setGrupoConfirmado(int grupoConfirmado) {
		this.grupoConfirmado = grupoConfirmado;
	}

	public String getAlerts() {
		return alerts;
	}

	public void setAlerts(String alerts) {
		this.alerts = alerts;
	}

	public String getAlertsVibrate() {
		return alertsVibrate;
	}

	public void setAlertsVibrate(String alertsVibrate) {
		this.alertsVibrate = alertsVibrate;
	}

	public ArrayList<Mensaje> getMensajes() {
		return mensajes;
	}

	/**
	 * This replaces the list, and getMensaje searches whichever list is currently set.
	 */
	public void setMensajes(ArrayList<Mensaje> mensajes) {
		this.mensajes = mensajes;
	}

	public boolean isWritting() {
		return writting;
	}

	public void setWritting(boolean writting) {
		this.writting = writting;
	}

	public Handler getHandlerWritting() {
		return handlerWritting;
	}

	public void setHandlerWritting(Handler handlerWritting) {
		this.handlerWritting = handlerWritting;
	}

}
