package com.cysavik.CysaVik.base.entity;

/**
 * A foundation the user can give a payout to; imagen is a path under
 * URLConstants.URL_FOUNDATIONS_IMAGES.
 */
public class Fundacion {

	private int idFundacion;
	private String nombre;
	private String imagen;

	public int getIdFundacion() {
		return idFundacion;
	}

	public void setIdFundacion(int idFundacion) {
		this.idFundacion = idFundacion;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String getImagen() {
		return imagen;
	}

	public void setImagen(String imagen) {
		this.imagen = imagen;
	}

}
