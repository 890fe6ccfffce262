package com.cysavik.c2wsdk.constants;

public class URLConstants 
{	
	/**
	 * Mutable and read on every call, so changing it redirects later URL lookups.
	 */
	public static boolean TEST = false;
	
	/** Setting: the system property "cysavik.sdk.server", a base URL (e.g. the stand-in's) that replaces the addresses below. */
	private static String SERVER(){ return System.getProperty("cysavik.sdk.server"); }
	
	/****SERVIDOR WEB ****/
	public static String URL_WEB_SERVER(){ return SERVER() != null ? SERVER() : TEST? "http://test.adsdk.example" : "https://control.adsdk.example"; }
	
	/**** URL PARA DESCARGAR CAMPAÑAS *****/
	public static String URL_CAMPANAS(){ return TEST || SERVER() != null ? URL_WEB_SERVER() + "/campanas" : "http://media.adsdk.example/campanas"; }
		
	/**** URL PARA DESCARGAR MULTIMEDIA DE LAS CAMPAÑAS *****/
	public static String URL_UPLOADS(){ return TEST || SERVER() != null ? URL_WEB_SERVER() + "/uploads" : "http://media.adsdk.example/uploads"; }
	
	/**** URL PARA DESCARGAR MULTIMEDIA DE LOS grupos *****/
	public static String URL_GROUPS(){ return  URL_UPLOADS() + "/groups"; }
	
	
	/*****SERVIDOR APPs*****/
	public static String URL_APP_SERVER(){ return URL_WEB_SERVER()+"/servPush"; }	
	/**
	 * When overridden, this returns the bare base without "/servPush".
	 */
	public static String URL_APP_SERVER_UNSECURE(){ return TEST || SERVER() != null ? URL_WEB_SERVER() : "http://control.adsdk.example/servPush"; }	
	 		
	/*****COMPROBAR EL ESTADO DEL SERVIDOR******/
	public static String URL_TEST_TOMCAT(){ return URL_APP_SERVER() + "/monitorController?cmd=testTomcat"; } 
	
	
}
