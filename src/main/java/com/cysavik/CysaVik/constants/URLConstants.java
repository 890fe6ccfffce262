package com.cysavik.CysaVik.constants;

import java.net.URI;

/**
 * Server addresses of the app.
 *
 * Setting read: the Java system property "cysavik.server" (or, if unset, the environment variable
 * CYSAVIK_SERVER), the server's base URL without a trailing slash, e.g. "http://127.0.0.1:8080".
 * Every URL below hangs from it and its host is the XMPP host. The XMPP port is that setting's
 * companion "cysavik.xmpp.port" (or CYSAVIK_XMPP_PORT), 5222 when unset. Both default to this
 * machine's loopback.
 *
 * Fields, not constants, so that a test can point them elsewhere before use.
 */
public class URLConstants {

	private static String URL_SERVER = setting("cysavik.server", "CYSAVIK_SERVER", "http://127.0.0.1:8080")
			.replaceAll("/+$", "");

	/*****SERVIDOR APPs*****/
	public static String URL_APP_SERVER = URL_SERVER + "/servPush";

	/**** MULTIMEDIA Y AVATARES DE USUARIOS Y GRUPOS *****/
	public static String URL_UPLOADS = URL_SERVER + "/uploads";
	/**
	 * Built from URL_UPLOADS when the class loads. A later change to URL_UPLOADS does not reach
	 * it.
	 */
	public static String URL_GROUPS = URL_UPLOADS + "/groups";

	/**** NOTAS DE VOZ *****/
	public static String URL_VOICE_NOTES = URL_SERVER + "/voicenotes";
	public static String URL_VOICE_NOTES_GROUPS = URL_VOICE_NOTES + "/groups";

	/**** IMÁGENES DE FUNDACIONES (ends in '/', the image path is appended) *****/
	public static String URL_FOUNDATIONS_IMAGES = URL_SERVER + "/foundations/";

	/*****XMPP*****/
	public static String HOSTNAME = URI.create(URL_SERVER).getHost();
	/**
	 * A non-numeric port setting throws NumberFormatException while the class loads.
	 */
	public static int[] XMPP_PORT = { Integer.parseInt(setting("cysavik.xmpp.port", "CYSAVIK_XMPP_PORT", "5222")) };

	/**
	 * An empty property counts as unset and falls through to the environment variable. Only a
	 * non-empty value is trimmed.
	 */
	private static String setting(String property, String variable, String defaultValue) {
		String value = System.getProperty(property);
		if (value == null || value.length() == 0)
			value = System.getenv(variable);
		return value == null || value.length() == 0 ? defaultValue : value.trim();
	}

}
