/*
 * Pairs a grupo string of the form month-year, split on '-', with an integer estado. compareTo
 * returns only 1 or -1, never 0: 1 when this grupo's month or year is not later than the other's.
 */
package com.cysavik.CysaVik.base.entity;

public class Pago extends C2WBean implements Comparable<C2WBean> {

	private String grupo;
	private int estado;

	public Pago(String grupo, int estado) {
		super();
		this.grupo = grupo;
		this.estado = estado;
	}

	@Override
	public int compareTo(C2WBean another) {
		int res = -1;
		Pago otherPago = (Pago) another;
		// getMes never returns null (it returns "" on failure), so this branch is always taken and
		// the else is not reached.
		if (this.getMes() != null && otherPago.getMes() != null) {
			// Example: "3-7" against "5-7" has the same year part, and month 3 <= 5 gives 1;
			// different year parts compare only the years.
			if (this.getAno().equals(otherPago.getAno())) {
				if (Integer.parseInt(this.getMes()) <= Integer
						.parseInt(otherPago.getMes()))
					res = 1;
			} else {
				if (Integer.parseInt(this.getAno()) <= Integer
						.parseInt(otherPago.getAno()))
					res = 1;
			}
		} else {
			if (Integer.parseInt(this.getAno()) <= Integer.parseInt(otherPago
					.getAno()))
				res = 1;
		}
		return res;
	}

	public String getMes() {
		String mes = "";
		try {
			// With no '-', split yields one element, so the whole grupo is returned; a null grupo
			// yields "".
			mes = this.grupo.split("-")[0];
		} catch (Exception e) {
			// ignored
		}
		return mes;
	}

	public String getAno() {
		String ano = "";
		try {
			// With no '-', the index fails and the whole grupo is returned instead; a null grupo
			// returns null.
			ano = this.grupo.split("-")[1];
		} catch (Exception e) {
			ano = this.grupo;
		}
		return ano;
	}

	public String getGrupo() {
		return grupo;
	}

	public void setGrupo(String grupo) {
		this.grupo = grupo;
	}

	public int getEstado() {
		return estado;
	}

	public void setEstado(int estado) {
		this.estado = estado;
	}

}
