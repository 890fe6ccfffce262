/*
 * Caps element with fixed node and ext values; toXML writes them, plus the inherited element name
 * and namespace, as one self-closing tag.
 */
package com.cysavik.CysaVik.xmpp.extension;

import org.jivesoftware.smackx.entitycaps.packet.CapsExtension;

public class ReceiptsExtension extends CapsExtension{
	
	/**
	 *    	<c xmlns="..." node="..." ext="acuseack" />
	 *
	 */	

	
	@Override
	public String getNode() {		
		return "http//messenger.example/caps";
	}
	
	public String getExtension() {		
		return "acuseack";
	}
	
	@Override
	public String toXML(){
		return "<"+this.getElementName()+" xmlns=\""+this.getNamespace()+"\" node=\""+this.getNode()+"\" ext=\""+ this.getExtension()+ "\" />";
	}

}
