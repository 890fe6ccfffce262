package com.cysavik.c2wsdk.beans;

import java.util.ArrayList;

/**
 * A grid of cells, given by column and row counts, with a type, a reference and a time value.
 */
public class ANe {
	
	/* field names are kept short because they match the serialized keys */
	/** columns */
	private int c;
	/** rows */
	private int r;
	/** type */
	private int t;
	/** reference */
	private String rf;
	/** time */
	private double tm;
	
	/** cells */
	private ArrayList<SNe> s;
	
	
	public int getC() {
		return c;
	}

	public void setC(int c) {
		this.c = c;
	}
	
	public int getR() {
		return r;
	}

	public void setR(int r) {
		this.r = r;
	}

	public ArrayList<SNe> getS() {
		return s;
	}

	public void setS(ArrayList<SNe> s) {
		this.s = s;
	}

	public int getT() {
		return t;
	}

	public void setT(int t) {
		this.t = t;
	}
	
	public String getRf() {
		return rf;
	}

	public void setRf(String rf) {
		this.rf = rf;
	}

	public double getTm() {
		return tm;
	}

	public void setTm(double tm) {
		this.tm = tm;
	}
	
}
