/*
 * Holds one chat message: ids, conversation, sender, text, a type code and a read status kept as
 * strings, media checksums and an upload percent. The fecha string is turned into a Date with the
 * pattern yyyy-MM-dd HH:mm:ss, and compareTo orders messages by that date and then by remote id.
 * equals and hashCode both key on conversation, sender, remote id and text, not on the local
 * idMessage or the date. isMensajePendingToRetry reads the tipo and leido codes as numbers to
 * decide whether a message may be resent.
 */
package com.cysavik.CysaVik.base.entity;

import android.util.Log;

import com.cysavik.CysaVik.manager.ConnectorManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Mensaje extends C2WBean implements Comparable<C2WBean> {

	/**
	 * Stored through setTipo(TIPO) as the ordinal in decimal, so reordering or inserting constants
	 * changes the codes already saved; PHOTO is stored as "1".
	 */
	public enum TIPO {
		TEXTO, PHOTO, VIDEO, NOTIFICACION, MENSAJE_SIN_LEER, LOCATION, AUDIO
	};

	/**
	 * Status codes kept as strings; isMensajePendingToRetry compares against these and parses
	 * MESSAGE_UPLOAD as the integer -2.
	 */
	public static final String MESSAGE_SENT = "1";
	public static final String MESSAGE_READ = "2";
	public static final String MESSAGE_ERROR = "-1";
	public static final String MESSAGE_UPLOAD = "-2";
	public static final String MESSAGE_UNSENT = "0";
	public static final String ID = "idMessage";
	public static final String ID_MESSAGE_REMOTE = "idMessageRemote";
	public static final String FECHA = "fecha";
	public static final String ID_CONV = "idConv";
	public static final String USUARIO_ORIGEN = "usuario_origen";
	public static final String MESSAGE = "message";
	public static final String TIPO_MENSAJE = "tipo";
	public static final String LEIDO = "leido";
	public static final String FECHA_INI = "fechaIni";

	/* ATRIBUTOS */
	private int idMessage;
	private int idConv;
	private int usuarioOrigen;
	private String usuarioDestino;
	private String message;
	private String fecha;
	private String leido;
	private String estado;
	private String tipo;
	private int idMessageRemote;
	/**
	 * Date cached by setFechaVis; while it is null, getFechaVis parses fecha again on each call.
	 */
	private Date fechaVis;
	/**
	 * Stays at -1 until setPercent is called.
	 */
	private int percent = -1;

	/**
	 * Pattern shared by getFechaVis and setFechaVis(String); each call builds its own
	 * SimpleDateFormat.
	 */
	private String to_db_dtt_format = "yyyy-MM-dd HH:mm:ss";

	/* SETTERS AND GETTERS */

	public int getIdMessage() {
		return idMessage;
	}

	public void setIdMessage(int idMessage) {
		this.idMessage = idMessage;
	}

	public int getIdConv() {
		return idConv;
	}

	public void setIdConv(int idConv) {
		this.idConv = idConv;
	}

	/**
	 * Boxes the int field, so the result is never null; equals unboxes it again when comparing.
	 */
	public Integer getUsuarioOrigen() {
		return usuarioOrigen;
	}

	public void setUsuarioOrigen(int usuarioOrigen) {
		this.usuarioOrigen = usuarioOrigen;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getFecha() {
		return fecha;
	}

	public void setFecha(String fecha) {
		this.fecha = fecha;
	}

	public String getLeido() {
		return leido;
	}

	public void setLeido(String leido) {
		this.leido = leido;
	}

	public String getEstado() {
		return estado;
	}

	public void setEstado(String estado) {
		this.estado = estado;
	}

	public String getTipo() {
		return tipo;
	}

	public void setTipo(TIPO tipoEnum) {
		// Stores the ordinal as text, so AUDIO becomes "6".
		setTipo(Integer.toString(tipoEnum.ordinal()));
	}

	public boolean isTipo(TIPO nTipo) {
		// A null tipo gives false; a tipo that is not a whole number makes Integer.parseInt throw
		// NumberFormatException.
		return tipo != null && Integer.parseInt(tipo) == nTipo.ordinal() ? true
				: false;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	@Override
	public String toString() {
		return idMessage + " - [" + fecha + "] - " + message;
	}

	public String getUsuarioDestino() {
		// Only logs when unset; callers still receive null.
		if (usuarioDestino == null) {
			Log.e("C2W - Mensaje", "Usuario destino no iniciado");
		}
		return usuarioDestino;
	}

	public void setUsuarioDestino(String usuarioDestino) {
		this.usuarioDestino = usuarioDestino;
	}

	public int getIdMessageRemote() {
		return idMessageRemote;
	}

	public void setIdMessageRemote(int idMessageRemote) {
		this.idMessageRemote = idMessageRemote;
	}

	private String nick;
	private String emisor;

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public Date getFechaVis() {

		// Local variable shadows the field: the cached Date wins, otherwise fecha is parsed, and
		// an unparseable or null fecha returns null.
		Date fechaVis = null;
		try {

			SimpleDateFormat TO_DB_DTT = new SimpleDateFormat(to_db_dtt_format);

			fechaVis = (this.fechaVis == null) ? TO_DB_DTT.parse(fecha)
					: this.fechaVis;
		} catch (ParseException pe) {
			// ignored   
		} catch (NullPointerException npe) {
			// ignored   
		}
		return fechaVis;
	}

	public void setFechaVis(String fechaVis) {
		try {
			SimpleDateFormat TO_DB_DTT = new SimpleDateFormat(to_db_dtt_format);
			// Only ParseException is caught, so an unparseable string leaves the previous fechaVis
			// in place.
			setFechaVis(TO_DB_DTT.parse(fechaVis));
		} catch (ParseException pe) {
			// ignored
		}
	}

	public void setFechaVis(Date fechaVis) {
		this.fechaVis = fechaVis;
	}

	public int getPercent() {
		return percent;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}

	public String getEmisor() {
		return emisor;
	}

	public void setEmisor(String emisorValue) {
		this.emisor = emisorValue;
	}

	@Override
	public int compareTo(C2WBean another) {
		// Casts the argument to Mensaje, so any other C2WBean throws ClassCastException.
		int dttRes = 0;
		Mensaje messageOther = (Mensaje) another;

		// Messages without a date sort after dated ones; two undated messages tie and fall through
		// to the remote id.
		if (getFechaVis() == null) {
			if (messageOther.getFechaVis() == null) {
				dttRes = 0;
			} else {
				dttRes = 1;
			}
		} else {
			if (messageOther.getFechaVis() == null) {
				dttRes = -1;
			} else {
				dttRes = getFechaVis().compareTo(messageOther.getFechaVis());
			}
		}
		// Ties are broken by idMessageRemote ascending: same date with remote ids 5 and 9 gives
		// -1.
		if (dttRes == 0)
			dttRes = Integer.valueOf(idMessageRemote).compareTo(
					Integer.valueOf(messageOther.idMessageRemote));
		return dttRes;
	}

	@Override
	public boolean equals(Object object) {
		boolean sameSame = false;
		try {
			// A failed cast is caught and reported through notificarExcepcion, and the result
			// stays false.
			Mensaje another = (Mensaje) object;

			// A null message text on either side makes the messages unequal even when every id
			// matches.
			if (another != null && idConv == (another.getIdConv())
					&& usuarioOrigen == (another.getUsuarioOrigen())
					&& idMessageRemote == (another.getIdMessageRemote())
					&& message != null && another.getMessage() != null
					&& message.equals(another.getMessage())) {
				sameSame = true;
			}
		} catch (Exception e) {
			ConnectorManager.notificarExcepcion(e);
		}
		return sameSame;
	}

	@Override
	public int hashCode() {
		int hash = 0;
		try {
			// Concatenates the decimal parts and parses them: idConv 3, usuarioOrigen 12,
			// idMessageRemote 40 and a text hash of 77 give "3124077", so 3124077.
			StringBuilder hashCodeStr = new StringBuilder();
			hashCodeStr.append(idConv + "");
			hashCodeStr.append(usuarioOrigen + "");
			hashCodeStr.append(idMessageRemote + "");
			hashCodeStr.append(Math.abs(message.hashCode()));
			// Casting the long to int drops its upper bits when the number exceeds int range.
			hash = (int) Long.parseLong(hashCodeStr.toString());

		} catch (Exception ne) {
			Log.e("C2WMessage", "hashCode " + ne.toString());
			hash = (int) Math.random();
		}
		return hash;
	}

	public boolean isMensajePendingToRetry() {
		boolean canResendThis = false;
		// A null leido counts as 2, so it never matches either resend rule.
		int estado = 2;
		if (getLeido() != null)
			estado = Integer.parseInt(getLeido());
		// Resend when tipo is "0" and leido is below 1, e.g. tipo "0" with leido "-1" gives true;
		// a null tipo throws NullPointerException here.
		if (getTipo().equals(Mensaje.MESSAGE_UNSENT) && estado < 1) {
			canResendThis = true;
		} else if ((getTipo().equals(Mensaje.MESSAGE_SENT) || getTipo().equals(
				Mensaje.MESSAGE_READ))
				&& estado == Integer.parseInt(MESSAGE_UPLOAD)) {
			canResendThis = true;
		}
		return canResendThis;
	}

	/**
	 * Checksum strings are stored exactly as given; nothing here computes them.
	 */
	private String md5File;
	private String md5Thumb;

	public String getMd5File() {
		return md5File;
	}

	public void setMd5File(String md5File) {
		this.md5File = md5File;
	}

	public String getMd5Thumb() {
		return md5Thumb;
	}

	public void setMd5Thumb(String md5Thumb) {
		this.md5Thumb = md5Thumb;
	}

}
