package com.nostra13.universalimageloader.core.decode;

/**
 * Decodificador de imagenes de la app para Universal Image Loader (ChadApplication.initImageLoader).
 */
public class BaseImageDecoderC2W extends BaseImageDecoder {

	/**
	 * Decoding is exactly BaseImageDecoder's; loggingEnabled is passed through.
	 */
	public BaseImageDecoderC2W(boolean loggingEnabled) {
		super(loggingEnabled);
	}

}
