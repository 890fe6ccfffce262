/*
 * Action codes and a request code for intents: codes broadcast out of the app, web-service event
 * codes, codes the SDK acts on itself, and two names built from the host package name.
 */
package com.cysavik.c2wsdk.constants;

import com.cysavik.c2wsdk.sdk.C2WSDK;

public class C2WSDKIntentConstants {
	/*
	 * Intents to send outside the application
	 */
	public static final String ACTION_SEND_WINNING_MONEY = "2000";
	public static final String ACTION_AD_FINISHED = "2002";
	public static final String ACTION_SDK_PREPARED = "1111";
	
	/** CONSTANTES WS **/
	public static final String SDK_WEB_SERVICES = C2WSDK.getPackageName() + ".sdk.webservices";
	
	//WS events
	public static final String WS_CAMPAIGN_EVENT = "1004";
	public static final String WS_CAMPAIGN_SHOWN = "9003";
	public static final String WS_CAMPAIGN_CLICKED = "9004";
	public static final String ACTION_NEED_NE = "2007";
	
	public static final String ACTION_APP_INSTALLED = "2006";
	
	/*
	 * Catch intent to do stuff
	 */
	public static final String ACTION_CLOSE_KEYBOARD = "2001";
	public static final String ACTION_NEXT_AD = "2005";
	/**
	 * Like SDK_WEB_SERVICES, this reads C2WSDK.getPackageName() once, on first use of the class.
	 * The package name must therefore be available before any constant here is touched.
	 */
	public static final String SDK_CHAT_AD_FINISHED = C2WSDK.getPackageName() + ".sdk.chat.ad.finished";
	
	public static final String ACTION_LANDSCAPE_WINDOW = "2003";
	public static final String ACTION_PORTRAIT_WINDOW = "2004";
	

	/**
	* FOR FILE CHOOSER ACTIVITY RESULT
	*/
	public final static int FILECHOOSER_RESULTCODE = 10001;

}
