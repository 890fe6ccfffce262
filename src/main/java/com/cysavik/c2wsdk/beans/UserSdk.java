package com.cysavik.c2wsdk.beans;

/**
 * Holds the identifying data for an SDK user: numeric user id, registration value, sequential id,
 * phone, country code and identifier. userId starts at 0, while every String field stays null
 * until its setter is called; the class stores these values without any checks.
 */
public class UserSdk {
	
	private int userId;
	private String registrado;
	private String sequentialId;
	private String userPhone;
	private String codPais;
	private String identificador;
	
	public int getUserId() {
		return userId;
	}
	
	public void setUserId(int userId) {
		this.userId = userId;
	}
	
	public String getRegistrado() {
		return registrado;
	}
	
	public void setRegistrado(String registrado) {
		this.registrado = registrado;
	}
	
	public String getSequentialId() {
		return sequentialId;
	}
	
	public void setSequentialId(String sequentialId) {
		this.sequentialId = sequentialId;
	}
	
	public String getUserPhone() {
		return userPhone;
	}
	
	public void setUserPhone(String userPhone) {
		this.userPhone = userPhone;
	}

	public String getCodPais() {
		return codPais;
	}

	public void setCodPais(String codPais) {
		this.codPais = codPais;
	}

	public String getIdentificador() {
		return identificador;
	}

	public void setIdentificador(String identificador) {
		this.identificador = identificador;
	}
	
}
