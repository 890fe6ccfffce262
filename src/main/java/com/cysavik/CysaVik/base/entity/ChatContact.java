/*
 * Holds one user's membership in one chat, filled through its setters: chat and user ids, the
 * user's code and nick, their unread count, phone and app status. Only the ids, code and nick have
 * getters in this class.
 */
package com.cysavik.CysaVik.base.entity;

/**
 * Membership of a user in a chat (a conv_contacto row).
 */
public class ChatContact {

	private int idChat;
	private int idUsuario;
	private String codigo;
	private String nick;
	private int numMensajesSinLeer;
	private String telefono;
	private String estadoApp;

	public int getIdChat() {
		return idChat;
	}

	public void setIdChat(int idChat) {
		this.idChat = idChat;
	}

	public int getIdUsuario() {
		return idUsuario;
	}

	public void setIdUsuario(int idUsuario) {
		this.idUsuario = idUsuario;
	}

	public String getCodigo() {
		return codigo;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public void setNumMensajesSinLeer(int numMensajesSinLeer) {
		this.numMensajesSinLeer = numMensajesSinLeer;
	}

	public void setTelefono(String telefono) {
		this.telefono = telefono;
	}

	public void setEstadoApp(String estadoApp) {
		this.estadoApp = estadoApp;
	}

}
