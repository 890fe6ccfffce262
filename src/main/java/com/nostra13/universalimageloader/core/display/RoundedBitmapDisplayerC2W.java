package com.nostra13.universalimageloader.core.display;

/**
 * Presentador de imagenes con esquinas redondeadas de la app (avatares), para Universal Image
 * Loader (ChadApplication.initImageLoader).
 */
public class RoundedBitmapDisplayerC2W extends RoundedBitmapDisplayer {

	public RoundedBitmapDisplayerC2W(int cornerRadiusPixels) {
		super(cornerRadiusPixels);
	}

}
