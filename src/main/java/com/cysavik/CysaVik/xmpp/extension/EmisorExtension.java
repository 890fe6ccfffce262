/*
 * Simple extension for the emisor element; the static getName returns the same tag without needing
 * an instance.
 */
package com.cysavik.CysaVik.xmpp.extension;

public class EmisorExtension extends SimpleExtension{

	/**
	 *    	<emisor>...</emisor>
	 * 
	 */
	private static String tag = "emisor";
	
	public EmisorExtension(){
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
