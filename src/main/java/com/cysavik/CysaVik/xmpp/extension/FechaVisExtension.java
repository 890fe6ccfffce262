/*
 * Simple extension whose element is fechaIni; the static getName returns that tag, the same one
 * getElementName gives.
 */
package com.cysavik.CysaVik.xmpp.extension;

public class FechaVisExtension extends SimpleExtension{

	/**
	 *    	<fechaIni>...</fechaIni>
	 * 
	 */
	private static String tag = "fechaIni";
	
	public FechaVisExtension(){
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
