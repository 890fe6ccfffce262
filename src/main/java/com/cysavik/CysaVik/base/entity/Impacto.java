/*
 * Plain holder of one impact's fields, filled through setters and read back through getters;
 * nothing is derived or checked, so each value reads back exactly as it was set.
 */
package com.cysavik.CysaVik.base.entity;

/**
 * An ad impact credited by the server, stored as a saldo row.
 */
public class Impacto {

	private int id;
	/**
	 * Boxed Integer, unlike the other ids, so it can hold null when no user is set; it starts as
	 * null.
	 */
	private Integer idUsuario;
	private int idCampana;
	private int type;
	private String dateFormatted;
	private int idServidor;

	public void setId(int id) {
		this.id = id;
	}

	public void setIdUsuario(Integer idUsuario) {
		this.idUsuario = idUsuario;
	}

	public int getIdCampana() {
		return idCampana;
	}

	public void setIdCampana(int idCampana) {
		this.idCampana = idCampana;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getDateFormatted() {
		return dateFormatted;
	}

	public void setDateFormatted(String dateFormatted) {
		this.dateFormatted = dateFormatted;
	}

	public int getIdServidor() {
		return idServidor;
	}

	public void setIdServidor(int idServidor) {
		this.idServidor = idServidor;
	}

}
