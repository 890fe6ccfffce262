/*
 * Holds one answer. QuizAdapter shows contenido as a radio label and stores idRespuesta when that
 * radio is checked.
 */
package com.cysavik.CysaVik.base.entity;

/**
 * A possible answer to a quiz question.
 */
public class Respuesta {

	private int idRespuesta;
	private String codPregunta;
	private String contenido;

	public int getIdRespuesta() {
		return idRespuesta;
	}

	public void setIdRespuesta(int idRespuesta) {
		this.idRespuesta = idRespuesta;
	}

	public void setCodPregunta(String codPregunta) {
		this.codPregunta = codPregunta;
	}

	public String getContenido() {
		return contenido;
	}

	public void setContenido(String contenido) {
		this.contenido = contenido;
	}

}
