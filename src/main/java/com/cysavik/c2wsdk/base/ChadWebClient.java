/*
 * Intercepts link clicks inside a WebView so that mailto: links open an email compose intent and
 * tel: links first ask the user to confirm before opening the dialer. Any other URL goes to the
 * default WebViewClient handling. The activity passed to the constructor hosts the confirmation
 * dialog and launches the dial intent.
 */
package com.cysavik.c2wsdk.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cysavik.c2wsdk.R;

import java.util.TimerTask;

public class ChadWebClient extends WebViewClient {

	protected Activity activity;
	private int delay;
	private TimerTask task;
	public ChadWebClient(Activity activity){
		this.activity = activity;
	}
	/**
	 * Returning true stops the WebView from loading mailto: and tel: URLs itself; other URLs
	 * return whatever the base class decides.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url){
			Boolean handled = true;
		     if (url.startsWith("mailto:")) {
		         String emailAddy = url.replaceFirst("mailto:", "").trim();
		         String subject = null;
		         String email = emailAddy;
		         String[] params = emailAddy.split("\\?");
		         if (params != null){
		        	 email = params[0];
		        	 for (String string : params) {
		        		 if (string.startsWith("subject=")){
		        			 subject = string.replace("subject=", "");
		        		 }
					}
		         }
		         Intent intent = new Intent(Intent.ACTION_SEND);
		         intent.setType("plain/text").putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {email});
		         if (subject != null)
		        	 intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		         view.getContext().startActivity(intent);
		     }else if (url.startsWith("tel:")) {
		    	 final String phone = url;
		    	 AlertDialog.Builder dialogo1 = new AlertDialog.Builder(activity);
		    	 dialogo1.setMessage(R.string.make_call);
		    	 // Not cancelable, so the dialog closes only through the Call or Cancel button.
		    	 dialogo1.setCancelable(false);
		    	 dialogo1.setPositiveButton(R.string.call, new DialogInterface.OnClickListener() {
		    		 public void onClick(DialogInterface dialogo1, int id) {
		    			 // ACTION_DIAL opens the dialer with the number filled in and leaves the
		    			 // user to place the call.
		    			 activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(phone)));
		         }
		     });
			 dialogo1.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		         public void onClick(DialogInterface dialogo1, int id) {
		        	 dialogo1.dismiss();
		         }
		     });
	            dialogo1.show();
		   }else{
		     handled = super.shouldOverrideUrlLoading(view, url);
		   }
			return handled;
	}
	public void schedule(TimerTask task, int delay){
		this.task = task;
		this.delay = delay;
	}
}
