/*
 * Extends ChatUser with a user profile: numeric user and person ids, phone, country, codes, name,
 * status, several fields ending in 64, currency, avatar and parametros. ChatUser's jid has no
 * storage of its own here: getJid and setJid read and write codigo, and getId returns userId, so
 * each pair always agrees. getUserCurrencyForView supplies a euro sign when no currency is set.
 * The other members are plain getters and setters, many declared final.
 */
package com.cysavik.CysaVik.base.entity;

public class Usuario extends ChatUser {

	/* ATRIBUTOS */
	private int userId;
	private int personId;
	private String userPhone;
	private String userPais;
	private String codigo;
	private String codPais;
	private String nombre;
	private String estado;
	private String sonarCajaReg;
	private String codigoValidacion;
	private String hijos;
	private String codEmb;
	private String codPostal;
	private String deviceId64;
	private String pais64;
	private String phone64;
	private String nombre64;
	private String nacim64;
	private String sexo64;
	private String registrado;
	private String sequentialId;
	private String phoneEmbajador;
	private String userCurrency;

	private String avatar;
	/**
	 * Primitive, so it reads 0 until set.
	 */
	private int parametros;

	/**
	 * Delegates to getUserId, so overriding getUserId changes getId as well.
	 */
	public int getId() {
		return getUserId();
	}
	
	public int getPersonId() {
		return this.personId;
	}

	public void setPersonId(int personId) {
		this.personId = personId;
	}

	/**
	 * Declared final, so subclasses cannot override this accessor or the ones that follow it.
	 */
	public final String getHijos() {
		return hijos;
	}

	public final void setHijos(String hijos) {
		this.hijos = hijos;
	}

	public final String getCodEmb() {
		return codEmb;
	}

	public final void setCodEmb(String codEmb) {
		this.codEmb = codEmb;
	}

	public final String getCodPostal() {
		return codPostal;
	}

	public final void setCodPostal(String postCode) {
		this.codPostal = postCode;
	}

	public final String getDeviceId64() {
		return deviceId64;
	}

	/**
	 * Stores its argument in deviceId64, despite the parameter being named codPostal.
	 */
	public final void setDeviceId64(String codPostal) {
		this.deviceId64 = codPostal;
	}

	public final String getPais64() {
		return pais64;
	}

	public final void setPais64(String pais64) {
		this.pais64 = pais64;
	}

	public final String getPhone64() {
		return phone64;
	}

	public final void setPhone64(String phone64) {
		this.phone64 = phone64;
	}

	public final String getNombre64() {
		return nombre64;
	}

	public final void setNombre64(String nombre64) {
		this.nombre64 = nombre64;
	}

	public final String getNacim64() {
		return nacim64;
	}

	public final void setNacim64(String nacim64) {
		this.nacim64 = nacim64;
	}

	public final String getSexo64() {
		return sexo64;
	}

	public final void setSexo64(String sexo64) {
		this.sexo64 = sexo64;
	}

	/**
	 * Leaves every field at its default: null strings and 0 for the int ids.
	 */
	public Usuario() {
		super();
	}

	/* GETTERS AND SETTERS */
	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUserPhone() {
		return userPhone;
	}

	public void setUserPhone(String userPhone) {
		this.userPhone = userPhone;
	}

	public String getUserPais() {
		return userPais;
	}

	public void setUserPais(String userPais) {
		this.userPais = userPais;
	}

	public String getCodigo() {
		return codigo;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	public String getCodPais() {
		return codPais;
	}

	public void setCodPais(String codPais) {
		this.codPais = codPais;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String getEstado() {
		return estado;
	}

	public void setEstado(String estado) {
		this.estado = estado;
	}

	public String getSonarCajaReg() {
		return sonarCajaReg;
	}

	public void setSonarCajaReg(String sonarCajaReg) {
		this.sonarCajaReg = sonarCajaReg;
	}

	public String getCodigoValidacion() {
		return codigoValidacion;
	}

	public void setCodigoValidacion(String codigoValidacion) {
		this.codigoValidacion = codigoValidacion;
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

	@Override
	public String getJid() {
		return getCodigo();
	}

	@Override
	public void setJid(String jid) {
		setCodigo(jid);
	}

	public String getPhoneEmbajador() {
		return phoneEmbajador;
	}

	public void setPhoneEmbajador(String phoneEmbajador) {
		this.phoneEmbajador = phoneEmbajador;
	}

	public String getUserCurrency() {
		return userCurrency;
	}
	
	/**
	 * A null currency shows as the euro sign; any set value, even an empty string, is returned as
	 * is.
	 */
	public String getUserCurrencyForView() {
		return userCurrency == null ? "\u20ac"
				: userCurrency;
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
