package com.cysavik.CysaVik.base.entity;

import java.text.Collator;

/**
 * A country of the pais table: cod is the lower-case ISO code ("es"), prefijo the dialling prefix
 * ("34"). Countries sort and show by name.
 */
public class Pais implements Comparable<Pais> {

	private String idPais;
	private String cod;
	private String nombre;
	private String prefijo;

	public void setIdPais(String idPais) {
		this.idPais = idPais;
	}

	public String getCod() {
		return cod;
	}

	public void setCod(String cod) {
		this.cod = cod;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String getPrefijo() {
		return prefijo;
	}

	public void setPrefijo(String prefijo) {
		this.prefijo = prefijo;
	}

	@Override
	public int compareTo(Pais another) {
		// Collator uses the default locale's rules, so accented names sort beside their base
		// letter; a null name sorts as empty, before every other.
		return Collator.getInstance().compare(nombre != null ? nombre : "",
				another.nombre != null ? another.nombre : "");
	}

	@Override
	public String toString() {
		// List widgets built on ArrayAdapter show this; it is null when no name was set.
		return nombre;
	}

}
