/*
 * Holds the fields returned by a registration: result and code strings, a registrado flag, user
 * id, sequential id, currency, avatar, a parametros number and a list of Impacto. Every member is
 * a plain getter or setter except getImpactos, which creates its list on demand.
 */
package com.cysavik.CysaVik.base.entity;

import java.util.ArrayList;
import java.util.List;

public class ResultRegister {

	private String result;
	private String code;
	private String registrado;

	/**
	 * Primitive, so it reads 0 until set.
	 */
	private int parametros;

	private List<Impacto> impactos;

	/**
	 * Boxed Integer, so it can stay null, unlike the int userId in Usuario.
	 */
	private Integer idUser;
	private String sequentialId;
	private String userCurrency;

	private String avatar;

	public Integer getIdUser() {
		return idUser;
	}

	public void setIdUser(Integer idUser) {
		this.idUser = idUser;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getRegistrado() {
		return registrado;
	}

	public void setRegistrado(String registrado) {
		this.registrado = registrado;
	}

	public List<Impacto> getImpactos() {
		// Creates and keeps an empty list on first call, so it never returns null and items added
		// to the returned list stay in this object; setImpactos(null) brings the lazy creation
		// back.
		if (impactos == null)
			impactos = new ArrayList<Impacto>();
		return impactos;
	}

	public void setImpactos(List<Impacto> impactos) {
		this.impactos = impactos;
	}

	public void setSequentialId(String sequentialId) {
		this.sequentialId = sequentialId;
	}

	public String getSequentialId() {
		return sequentialId;
	}

	public String getUserCurrency() {
		return userCurrency;
	}

	public void setUserCurrency(String userCurrency) {
		this.userCurrency = userCurrency;
	}
	
	public String getAvatar() {
		return avatar;
	}
	
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public int getParametros() {
		return parametros;
	}

	public void setParametros(int parametros) {
		this.parametros = parametros;
	}
	
}
