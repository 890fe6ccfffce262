/*
 * Parses a simple text element whose tag is fixed at construction. Each parse gets a fresh
 * ElementExtension carrying that tag.
 */
package com.cysavik.CysaVik.xmpp.extension.provider;

import com.cysavik.CysaVik.xmpp.extension.ElementExtension;
import com.cysavik.CysaVik.xmpp.extension.SimpleExtension;

public class ElementExtensionProvider extends SimpleExtensionProvider{

	private String name;

	public ElementExtensionProvider(String name) {
		super();
		this.name = name;
	}


	@Override
	public SimpleExtension getBeanInstance() {		
		return new ElementExtension(name);
	}

}
