/*
 * Static helpers that show a menu for attaching media (gallery, camera photo, camera video, or
 * viewing an existing image) and read back the results. Each showPickMenu overload stores its host
 * in the static fragment or activity field, clears the other field and the listener, then builds a
 * dialog whose clicks go to a new PickItemListener. onActivityResult later reads the same static
 * state, including currentPicturePath, which it clears after use. Because all of this state is
 * static, only one pick flow is tracked at a time. generatePhotoSizes stands apart: it loads one
 * image and saves scaled copies into a Photo.
 */
package com.cysavik.CysaVik.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.ArrayAdapter;

import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.R;
import com.cysavik.CysaVik.base.entity.Photo;
import com.cysavik.CysaVik.base.entity.PhotoSize;
import com.cysavik.CysaVik.manager.ConnectorManager;

import java.util.ArrayList;

public class AttachUtilsT {

	private static final String TAG = "CysaVik-AttachUtilsT";
	
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	public static final int REQ_CODE_PICK_IMAGE = 2;
	public static final int CAMERA_PIC_REQUEST = 3;
	public static final int CAMERA_VIDEO_REQUEST = 4;
	
	/**
	 * Stored by both showPickMenu overloads; nothing in this class reads it.
	 */
	private static boolean reScale;
	/**
	 * Set to null by showPickMenu, so each menu gets a listener built with that call's path.
	 */
	private static DialogInterface.OnClickListener dialogClickListener;
	/**
	 * onActivityResult returns this path for a camera photo and then sets it to null.
	 */
	static String currentPicturePath;
	
	static Fragment fragment;
	static Activity activity;
	
	/**
	 * Prefers the fragment's activity while the fragment is attached and falls back to the stored
	 * activity; returns null when neither is available or when the lookup throws.
	 */
	static Activity getAttachActivity(){ 
		Activity act = null;		
		try{
			if(fragment != null && fragment.getActivity() != null)
				act = fragment.getActivity();
			else if(activity != null)
				act = activity;
		}catch(Exception e){
			ConnectorManager.notificarExcepcion(e);
		}
		
		return act;
	}
	
	/**
	 * The item order must match PickItemListener's positions 0, 1 and 2. With a null path the
	 * third entry is Cancel, and position 2 then does nothing; "allowVideos" puts take-video in
	 * that slot, and any other path puts show-photo there.
	 */
	private static String[] getItems(Context context, String path) {
		String[] items = null;
		if (path != null)
		{
			if(path.equals("allowVideos"))
				items = new String[] { context.getResources().getString(R.string.gallery),
						context.getResources().getString(R.string.take_photo),
						context.getResources().getString(R.string.take_video),
						context.getResources().getString(android.R.string.cancel) };
			else
				items = new String[] { context.getResources().getString(R.string.gallery),
						context.getResources().getString(R.string.take_photo),
						context.getResources().getString(R.string.show_photo),
						context.getResources().getString(android.R.string.cancel) };
		}
		else
			items = new String[] { context.getResources().getString(R.string.gallery),
					context.getResources().getString(R.string.take_photo),
					context.getResources().getString(android.R.string.cancel) };
		return items;
	}

	/**
	 * pMode 2 allows images and videos, pMode 1 allows videos only, and any other value allows
	 * images only.
	 */
	static void showGallery(final Context context, int pMode){
		Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		if(pMode == 2)
		{
			gallery.setType("*/*");
			gallery.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/*", "video/*" });
		}
		else if(pMode == 1)
			gallery.setType("video/*");
		else
			gallery.setType("image/*");
		
		try{
			Activity act = getAttachActivity();
			if(act != null){
				// The fragment is tried before the activity, so a fragment host gets
				// REQ_CODE_PICK_IMAGE in its own onActivityResult.
				if(fragment != null)
					fragment.startActivityForResult(
					Intent.createChooser(gallery,
					context.getResources().getString(R.string.choose_source)),
					REQ_CODE_PICK_IMAGE);
				else if(activity != null)
					activity.startActivityForResult(
					Intent.createChooser(gallery,
					context.getResources().getString(R.string.choose_source)),
					REQ_CODE_PICK_IMAGE);			
			}
		}catch(Exception e){
			ConnectorManager.notificarExcepcion(e);
		}
	}
	
	private static void createListener(Context context, String path)
	{
		dialogClickListener = new PickItemListener(path, context);
	}
	
	
	/**
	 * The adapter and builder use the host activity rather than the passed context, because an
	 * application context cannot show a dialog; returns null when no activity is attached.
	 */
	private static AlertDialog.Builder getBuilder(Context context, String path)
	{
		String [] items = getItems(context, path);
		AlertDialog.Builder adb = null;
		
		try{
			Activity act = getAttachActivity();
			if(act != null){
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(act, android.R.layout.select_dialog_item, items);
				adb = new AlertDialog.Builder(act);
				adb.setAdapter(adapter, dialogClickListener);
			}
		}catch(Exception e){
			ConnectorManager.notificarExcepcion(e);
		}
		
		return adb;
	}
	
	private static void showDialogBuilder(Context context, String title, String imagePath) {
		
		// The listener is normally null here because showPickMenu has just cleared it, so it is
		// built with the current imagePath.
		if(dialogClickListener == null)
			createListener(context, imagePath);
			
		
		AlertDialog.Builder adb  = getBuilder(context, imagePath);
		if(adb != null)
		{
			if(title != null && title.length() > 0 )
				adb.setTitle(title);
			
			adb.show();
		}
	}	
	
	public static void showPickMenu(final Activity activ, final String title, final String imagePath, boolean pReScale)
	{
		activity = activ;
		reScale = pReScale;
		// A null activity returns here after the field is already set to null, leaving fragment
		// and the listener as they were.
		if(activity == null) return;
		fragment = null;		
		dialogClickListener = null;
		try{
			Activity act = getAttachActivity();
			// The application context goes to the item labels and the listener, while getBuilder
			// builds the dialog on the host activity.
			if(act != null)
				showDialogBuilder(act.getApplicationContext(), title, imagePath);
		}catch(Exception e){
			ConnectorManager.notificarExcepcion(e);
		}
	}
	
	public static void showPickMenu(final Fragment frag, final String title, final String imagePath, boolean pReScale)
	{
		fragment = frag;
		reScale = pReScale;
		if(fragment == null) return;
		activity = null;		
		dialogClickListener = null;
		try{
			Activity act = getAttachActivity();
			if(act != null)
				showDialogBuilder(act.getApplicationContext(), title, imagePath);
		}catch(Exception e){
			ConnectorManager.notificarExcepcion(e);
		}
	}
	
	/**
	 * Returns a path only for a camera photo (the stored currentPicturePath) or a successful video
	 * capture (the intent's URI as a string); a gallery pick and unknown request codes return
	 * null. Any exception is reported, and whatever path was set so far is returned.
	 */
	public static String onActivityResult(int requestCode, int resultCode, android.content.Intent data){
    	String imagePath = null;
    	try{    		
			Context context = null;
			
			// The numbered notificarTexto calls mark progress through this method.
			ConnectorManager.notificarTexto(ChadApplication.INSTANCE, "1 onActivityResult  " );			
			
			try{
				Activity act = getAttachActivity();
				if(act != null)
					context = act;
			}catch(Exception e){
				ConnectorManager.notificarExcepcion(e);
			}
			
			ConnectorManager.notificarTexto(ChadApplication.INSTANCE, "2 onActivityResult  " );
			
			// Falls back to the application instance when no host activity is attached.
			if(context == null)
				context = ChadApplication.INSTANCE;
    		
			if(context != null){
				ConnectorManager.notificarTexto(ChadApplication.INSTANCE, "3 onActivityResult  " );
				switch (requestCode) {            		     		
	                case REQ_CODE_PICK_IMAGE:
	                	break;
	                	
	        		case CAMERA_PIC_REQUEST:
	        			// resultCode is not checked in this case, so the stored path is added to
	        			// the gallery and returned whatever the camera reported.
	        			Utilities.addMediaToGallery(currentPicturePath);
	        		
	        			imagePath = currentPicturePath;
	        			currentPicturePath = null;
	        			break;
	        			
	        		case CAMERA_VIDEO_REQUEST:	        			
	        			
	        			ConnectorManager.notificarTexto(ChadApplication.INSTANCE, "23 onActivityResult  " );
	        			
	        			if (resultCode == Activity.RESULT_OK) {	        				
	        				ConnectorManager.notificarTexto(ChadApplication.INSTANCE, "24 onActivityResult  " );
	        				if(data != null){
	        					try	    		 {	    				   

	        						ConnectorManager.notificarTexto(ChadApplication.INSTANCE, "25 onActivityResult  " );
	        						Uri selectedImageUri = data.getData();
	        						// A null data URI throws at toString, which the inner catch
	        						// reports, leaving imagePath null.
	        						ConnectorManager.notificarTexto(ChadApplication.INSTANCE, "26 onActivityResult  " + selectedImageUri.toString() );
	        					
	        						imagePath = selectedImageUri.toString();
	        					}
	        					catch (Exception e)	{
	        						ConnectorManager.notificarExcepcion(context, e, "CysaVik-AttachUtilsTonResult - REQ_CODE_VIDEO_IMAGE");
	        					}
	        				}
	        			} else if (resultCode == Activity.RESULT_CANCELED) {
	        				/* User cancelled the capture */
	        			} else {
	        				/* Capture failed, report it */
	        				ConnectorManager.notificarTexto(context, "CysaVik-AttachUtilsTonResult - requestCode: " + requestCode + ", resultCode: " + resultCode);
	        			}
	
	        			ConnectorManager.notificarTexto(ChadApplication.INSTANCE, "27 onActivityResult  " );
	        			
	        			break;
	        			
	                default:
	                	ConnectorManager.notificarTexto(ChadApplication.INSTANCE, "28 onActivityResult  " );
	                	break;
				}
				
				ConnectorManager.notificarTexto(ChadApplication.INSTANCE, "29 onActivityResult  " );
			}
    	}catch(Exception e){
    		ConnectorManager.notificarExcepcion(e);
    	}
    	return imagePath;
    };
    
    /**
     * Loads the image through FileLoader and saves three scaled copies tagged s, m and x. A copy
     * that fails to save is skipped, so the Photo may hold fewer than three sizes; the method
     * returns null when every save fails.
     */
    public static Photo generatePhotoSizes(String path, Uri imageUri) {
		long time = System.currentTimeMillis();

		Bitmap bitmap = FileLoader.loadBitmap(path, imageUri, 800, 800);


		ArrayList<PhotoSize> sizes = new ArrayList<PhotoSize>();

		PhotoSize size = FileLoader.scaleAndSaveImage(bitmap, 90, 90, 55, true);
		if (size != null) {
			size.type = "s";
			sizes.add(size);
		}
		size = FileLoader.scaleAndSaveImage(bitmap, 320, 320, 80,false);
		if (size != null) {
			size.type = "m";
			sizes.add(size);
		}
		size = FileLoader.scaleAndSaveImage(bitmap, 800, 800, 80, false);
		if (size != null) {
			size.type = "x";
			sizes.add(size);
		}

		// The source bitmap is recycled only after all three copies have been made from it.
		if (bitmap != null) {
			bitmap.recycle();
		}
		Photo message = null;
		if (!sizes.isEmpty()) {
			message = new Photo();
			message.sizes = sizes;
		}

		return message;
	}
}
