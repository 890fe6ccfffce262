/*
 * Plain bean for one grupo's values: an id, two advertising amounts and a saldo. Every member is a
 * plain getter or setter, with numbers defaulting to 0 and grupo to null.
 */
package com.cysavik.CysaVik.base.entity;

public class ValorImpacto {

	private int idValorImpacto;

	private String grupo;
	/**
	 * Amounts are doubles, so they carry binary floating-point rounding.
	 */
	private double valorPubli;
	private double valorPubliAmp;

	private double saldo;

	public int getIdValorImpacto() {
		return idValorImpacto;
	}

	public void setIdValorImpacto(int idValorImpacto) {
		this.idValorImpacto = idValorImpacto;
	}

	public String getGrupo() {
		return grupo;
	}

	public void setGrupo(String grupo) {
		this.grupo = grupo;
	}

	public double getValorPubli() {
		return valorPubli;
	}

	public void setValorPubli(double valorPubli) {
		this.valorPubli = valorPubli;
	}

	public double getValorPubliAmp() {
		return valorPubliAmp;
	}

	public void setValorPubliAmp(double valorPubliAmp) {
		this.valorPubliAmp = valorPubliAmp;
	}

	public double getSaldo() {
		return saldo;
	}

	public void setSaldo(double saldo) {
		this.saldo = saldo;
	}

}
