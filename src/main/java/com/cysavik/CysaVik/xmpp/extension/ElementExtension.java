/*
 * Simple text extension whose element name is set per instance by the tag given to the
 * constructor.
 */
package com.cysavik.CysaVik.xmpp.extension;

public class ElementExtension extends SimpleExtension{

	/**
	 *    	<propiedad>...</propiedad>
	 *
	 */
	private String tag;

	public ElementExtension(String tagName) {
		super(tagName, tagName);
		tag = tagName;
	}

	@Override
	public String getElementName() {
		return tag;
	}
}
