/*
 * Gives SimpleExtensionProvider a new FechaVisExtension for each parse; it then reads text up to
 * the closing fechaIni tag.
 */
package com.cysavik.CysaVik.xmpp.extension.provider;

import com.cysavik.CysaVik.xmpp.extension.FechaVisExtension;
import com.cysavik.CysaVik.xmpp.extension.SimpleExtension;

public class FechaVisExtensionProvider extends SimpleExtensionProvider{
	
	@Override
	public SimpleExtension getBeanInstance() {		
		return new FechaVisExtension();
	}
	

}
