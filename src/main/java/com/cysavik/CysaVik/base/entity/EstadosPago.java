package com.cysavik.CysaVik.base.entity;

/**
 * A payment state from the server: code (7 = outside the payment interval), description, whether
 * a payment can be requested in it (1) and its colour as hex without '#'.
 */
public class EstadosPago {

	private int code;
	private String description;
	private int requestable;
	private String color;

	/**
	 * Boxed parameters are unboxed into the int fields, so a null code or requestable throws
	 * NullPointerException.
	 */
	public void setStatus(Integer code, String description, Integer requestable, String color) {
		this.code = code;
		this.description = description;
		this.requestable = requestable;
		this.color = color;
	}

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	public int getRequestable() {
		return requestable;
	}

	public String getColor() {
		return color;
	}

}
