/*
 * Gives SimpleExtensionProvider a fresh FechaEnvioExtension for each parse, so each fechaEnvio
 * text ends up in a new object.
 */
package com.cysavik.CysaVik.xmpp.extension.provider;

import com.cysavik.CysaVik.xmpp.extension.FechaEnvioExtension;
import com.cysavik.CysaVik.xmpp.extension.SimpleExtension;

public class FechaEnvioExtensionProvider extends SimpleExtensionProvider{
	
	@Override
	public SimpleExtension getBeanInstance() {		
		return new FechaEnvioExtension();
	}
	

}
