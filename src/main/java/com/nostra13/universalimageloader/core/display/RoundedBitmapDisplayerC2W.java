package com.nostra13.universalimageloader.core.display;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

/**
 * Presentador de imagenes con esquinas redondeadas de la app (avatares), para Universal Image
 * Loader (ChadApplication.initImageLoader). Es el presentador por defecto, tambien de las cargas
 * sin vista (ImageUtils.getImage, loadImageSync): a esas les entrega la imagen tal cual.
 */
public class RoundedBitmapDisplayerC2W extends RoundedBitmapDisplayer {

	public RoundedBitmapDisplayerC2W(int cornerRadiusPixels) {
		super(cornerRadiusPixels);
	}

	@Override
	public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
		// Only an ImageViewAware gets the parent's rounded-corner drawing. Any other ImageAware
		// gets the bitmap unchanged through setImageBitmap.
		if (imageAware instanceof ImageViewAware) {
			super.display(bitmap, imageAware, loadedFrom);
		} else {
			imageAware.setImageBitmap(bitmap);
		}
	}
}
