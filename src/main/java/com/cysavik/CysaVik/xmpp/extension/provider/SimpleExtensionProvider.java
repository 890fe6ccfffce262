/*
 * Template for parsing a text-only element. Subclasses supply a fresh extension through
 * getBeanInstance. parseExtension stores each text event in that extension until the end tag
 * matching its element name.
 */
package com.cysavik.CysaVik.xmpp.extension.provider;

import com.cysavik.CysaVik.xmpp.extension.SimpleExtension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public abstract class SimpleExtensionProvider implements PacketExtensionProvider {

	@Override
	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {		      
		boolean done = false;

		SimpleExtension extension = getBeanInstance();

		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.TEXT){
				String textValue = parser.getText();
				// Each text event replaces the stored value rather than adding to it.
				extension.setValue(textValue);
			}
			else if (eventType==XmlPullParser.START_TAG){										
			}
			else if (eventType==XmlPullParser.END_TAG){
				String tag = parser.getName();

				// The name comes from the bean, so it must match the tag being parsed, or the loop
				// runs on past it.
				if (tag.equals(extension.getElementName())){
					done = true;
				}
			}
		}
		return extension;
	}

	abstract public SimpleExtension getBeanInstance();

}
