/*
 * Plain public-field holder for a photo; its sizes list starts empty, never null.
 */
package com.cysavik.CysaVik.base.entity;

import java.util.ArrayList;

public class Photo {
	public long id;
	public long access_hash;
	public int user_id;
	public int date;
	public String caption;
	public ArrayList<PhotoSize> sizes = new ArrayList<PhotoSize>();
}
