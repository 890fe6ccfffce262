/*
 * Simple extension for the fechaEnvio element; the static getName returns that tag without an
 * instance, matching getElementName.
 */
package com.cysavik.CysaVik.xmpp.extension;

public class FechaEnvioExtension extends SimpleExtension{

	/**
	 *    	<fechaEnvio>...</fechaEnvio>
	 * 
	 */
	private static String tag = "fechaEnvio";
	
	public FechaEnvioExtension(){
		super(tag, tag);
	}
	@Override
	public String getElementName() {
		return tag;
	}
	
	public static String getName(){
		return tag;
	}
}
