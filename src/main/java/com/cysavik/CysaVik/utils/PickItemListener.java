/*
 * Handles a click in the pick menu by item position: 0 opens the gallery, 1 starts the camera for
 * a photo, and 2 either records a video (path "allowVideos") or opens the file at imagePath in a
 * viewer; any other position does nothing. The host activity or fragment comes from the static
 * fields of AttachUtils, and results go to the fragment first. currentPicturePath is stored there
 * so a later camera result can be matched to its file.
 */
package com.cysavik.CysaVik.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.cysavik.CysaVik.R;
import com.cysavik.CysaVik.manager.ConnectorManager;

import java.io.File;

class PickItemListener implements DialogInterface.OnClickListener
{
	private final Context context;
	/**
	 * Either the marker "allowVideos", a path to an existing image, or null.
	 */
	private final String imagePath;
	
	PickItemListener(String path, Context context)
	{
		this.imagePath = path;
		this.context = context;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int item) {
		if (item == 0) { // opcion galeria

			// On API 11 and up one picker takes both images and videos (mode 2); older versions
			// first ask in a second dialog whether to pick an image or a video.
			if (Build.VERSION.SDK_INT >= 11)// Honeycomb
			{
				if(imagePath != null && imagePath.equals("allowVideos"))
					AttachUtils.showGallery(context, 2);
				else
					AttachUtils.showGallery(context, 0);				
			} 
			else
			{
				if(imagePath != null && imagePath.equals("allowVideos"))
				{
					AlertDialog.Builder alertDialogBuilder = null;
					try{
						Activity act = AttachUtils.getAttachActivity();
						if(act != null)
							alertDialogBuilder = new AlertDialog.Builder(act);
					}catch(Exception e){
						ConnectorManager.notificarExcepcion(e);
					}
					if(alertDialogBuilder != null){
						// set dialog message
						alertDialogBuilder.setCancelable(true);
						alertDialogBuilder.setMessage(context.getResources().getString(R.string.gallery));
						alertDialogBuilder.setPositiveButton(R.string.imagen, new ImageChoiceListener(context));
						alertDialogBuilder.setNegativeButton(R.string.video, new VideoChoiceListener(context));
						alertDialogBuilder.show();
					}
				}
				else
					AttachUtils.showGallery(context, 0);	
			}
		} else if (item == 1) { // opcion camara
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			
			// If no file path can be made, the camera starts without EXTRA_OUTPUT and
			// currentPicturePath keeps its previous value.
			File photo = Utilities.generatePicturePath();
   			if(photo != null)
   			{
	   			intent.putExtra( MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo) );
	   			// Stored so that the later CAMERA_PIC_REQUEST result can return this path.
	   			AttachUtils.currentPicturePath = photo.getAbsolutePath();
   			}
   			try{
   				Activity act = AttachUtils.getAttachActivity();
   				if(act != null){
   					if(AttachUtils.fragment != null)
						AttachUtils.fragment.startActivityForResult(intent, AttachUtils.CAMERA_PIC_REQUEST);
					else if(AttachUtils.activity != null)
						AttachUtils.activity.startActivityForResult(intent, AttachUtils.CAMERA_PIC_REQUEST);					
   				}
   			}catch(Exception e){
   				ConnectorManager.notificarExcepcion(e);
   			}
		} 
		else 
		{
			try
			{
				if(item == 2)
				{					
					if(imagePath != null)
					{
						if(imagePath.equals("allowVideos"))
						{
							Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
							  
							cameraIntent.putExtra("return-data", true); 
							// In MediaStore, a quality of 1 requests high quality and 0 requests
							// low quality.
							cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
				            // The limit is 52428800 bytes, which is 50 * 1024 * 1024.
				            cameraIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 52428800L); // 50 MB
				            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, "c2w");
				            cameraIntent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				            cameraIntent.putExtra("orientation",0);
				            
				   			try{
				   				Activity act = AttachUtils.getAttachActivity();
				   				if(act != null){
				   					if(AttachUtils.fragment != null)
										AttachUtils.fragment.startActivityForResult(cameraIntent, AttachUtils.CAMERA_VIDEO_REQUEST);
									else if(AttachUtils.activity != null)
										AttachUtils.activity.startActivityForResult(cameraIntent, AttachUtils.CAMERA_VIDEO_REQUEST);
				   				}
				   			}catch(Exception e){
				   				ConnectorManager.notificarExcepcion(e);
				   			}
						}
						else
						{
							// Only an existing file is opened; a missing file makes this click do
							// nothing.
							File file = new File(imagePath);
							if(file != null && file.exists())
							{
								Intent intent = new Intent();
						        intent.setAction(android.content.Intent.ACTION_VIEW);
						        intent.setDataAndType(Uri.parse("file://" + file.getAbsolutePath()),"image/*");
						        try{
						        	Activity act = AttachUtils.getAttachActivity();
						        	// The viewer is started with startActivity, so no result comes
						        	// back.
						        	if(act != null)
						        		act.startActivity(intent);
	    						}catch(Exception e){
	    							ConnectorManager.notificarExcepcion(e);
	    						}
							}		
						}
					}				
				}
			}
			catch(Exception e)
			{
				// Catches failures outside the inner try blocks, such as errors while building the
				// intents for position 2.
				ConnectorManager.notificarExcepcion(context, e, "CysaVik-AttachUtilsTshowPickMenu()");
			}
		}
	}
	
}
