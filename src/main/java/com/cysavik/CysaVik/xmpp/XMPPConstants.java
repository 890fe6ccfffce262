/*
 * Shared keys and codes for the app's XMPP packets: TIPO_* strings mark a message kind, TAG_XMPP_*
 * strings name packet properties, plus a default media name, a media list and an integer start
 * code.
 */
package com.cysavik.CysaVik.xmpp;

import java.util.ArrayList;

public class XMPPConstants {
	
	//CONSTANTES DE LOS PAQUETES XMPP
	public static final String TIPO_MENSAJE = "0"; 
	public static final String TIPO_FOTO = "1";
	public static final String TIPO_VIDEO = "2";
	public static final String TIPO_NOTIFICACION = "3";
	public static final String TIPO_LOCATION = "5";
	public static final String TIPO_AUDIO = "6";	
	
	public static String TAG_XMPP_TYPE = "tipo";
	public static String TAG_XMPP_ACTION = "accion";
	public static String TAG_XMPP_MESSAGE_ID = "idMessage";
	public static String TAG_XMPP_ID = "id";
	
	public static final String DEFAULT_MEDIA = "general";
	/**
	 * The list starts empty and nothing in this class fills it.
	 */
	public static final ArrayList<String> SUPPORTED_MEDIA = new ArrayList<String>();

	public static final int TYPE_XMPP_START = 18021983;
	
}
