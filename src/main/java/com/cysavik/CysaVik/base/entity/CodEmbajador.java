package com.cysavik.CysaVik.base.entity;

import java.io.Serializable;

/**
 * An ambassador a new user can name at registration; code 0 means "other, phone typed". Shown
 * by name.
 */
public class CodEmbajador implements Serializable {

	private static final long serialVersionUID = 1L;

	private String nombre;
	private int codEmbajador;

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public int getCodEmbajador() {
		return codEmbajador;
	}

	public void setCodEmbajador(int codEmbajador) {
		this.codEmbajador = codEmbajador;
	}

	@Override
	public String toString() {
		// List adapters display toString, so it must stay the name.
		return nombre;
	}

}
