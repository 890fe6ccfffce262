/*
 * Holds one quiz question and its answers. QuizAdapter reads getPregunta for the row text and
 * getRespuestas to add one radio button per answer.
 */
package com.cysavik.CysaVik.base.entity;

import java.util.ArrayList;

/**
 * A quiz question with its possible answers.
 */
public class Pregunta extends C2WBean {

	private int idPregunta;
	private String codigo;
	private String pregunta;
	private int tipo;
	/**
	 * Starts as an empty list, so a question built without setRespuestas gives no answers rather
	 * than null. setRespuestas stores the caller's list itself, so later changes to that list show
	 * here.
	 */
	private ArrayList<Respuesta> respuestas = new ArrayList<Respuesta>();

	public void setIdPregunta(int idPregunta) {
		this.idPregunta = idPregunta;
	}

	public String getCodigo() {
		return codigo;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	public String getPregunta() {
		return pregunta;
	}

	public void setPregunta(String pregunta) {
		this.pregunta = pregunta;
	}

	public int getTipo() {
		return tipo;
	}

	public void setTipo(int tipo) {
		this.tipo = tipo;
	}

	public ArrayList<Respuesta> getRespuestas() {
		return respuestas;
	}

	public void setRespuestas(ArrayList<Respuesta> respuestas) {
		this.respuestas = respuestas;
	}

}
