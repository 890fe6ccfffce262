package com.cysavik.c2wsdk.beans;

/**
 * One cell of an ANe grid.
 */
public class SNe {
	/* field names are kept short because they match the serialized keys */
	/** code */
	private int c;
	/** text */
	private String t;
	/** scale */
	private float d;
	/** position */
	private int e;
	
	public int getE() {
		return e;
	}

	public void setE(int e) {
		this.e = e;
	}

	public String getT() {
		return t;
	}
	
	public void setT(String t) {
		this.t = t;
	}
	
	public int getC() {
		return c;
	}

	public void setC(int c) {
		this.c = c;
	}
	
	public float getD(){
		return d;
	}
	
	public void setD(float d){
		this.d = d;
	}
	
	
}
