/*
 * Dialog click listener that opens the image-only gallery through AttachUtils.showGallery in mode
 * 0, whichever button was pressed, using the context given at construction.
 */
package com.cysavik.CysaVik.utils;

import android.content.Context;
import android.content.DialogInterface;

class ImageChoiceListener implements DialogInterface.OnClickListener
{
	private final Context context;
	
	ImageChoiceListener(Context context)
	{
		this.context = context;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		AttachUtils.showGallery(context, 0);
	}
}
