/*
 * Plain public-field holder for one entry in a Photo's sizes list, raw bytes included.
 */
package com.cysavik.CysaVik.base.entity;

public class PhotoSize {
	public int size;
	public String type;
	public int w;
	public int h;
	public byte[] bytes;
}
