/*
 * Supplies a new EmisorExtension for each parse, and SimpleExtensionProvider then fills in the
 * emisor element's text.
 */
package com.cysavik.CysaVik.xmpp.extension.provider;

import com.cysavik.CysaVik.xmpp.extension.EmisorExtension;
import com.cysavik.CysaVik.xmpp.extension.SimpleExtension;

public class EmisorExtensionProvider extends SimpleExtensionProvider{
	
	@Override
	public SimpleExtension getBeanInstance() {		
		return new EmisorExtension();
	}
	

}
