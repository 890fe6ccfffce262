/*
 * Turns an incoming element into an XMPPPacketExtension that holds rebuilt XML. The element's text
 * is read only when the parser sits on a start tag with the configured name; otherwise the text is
 * empty.
 */
package com.cysavik.CysaVik.xmpp.extension.provider;

import com.cysavik.CysaVik.xmpp.extension.XMPPPacketExtension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class XMPPPacketProvider implements PacketExtensionProvider{
	
	private String elementName;
	private String namespace;	
	
	public XMPPPacketProvider(String elementName, String namespace) {
		super();
		this.elementName = elementName;
		this.namespace = namespace;
	}

	@Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {		      
      String texto = "";
      
      if (parser.getEventType()==XmlPullParser.START_TAG){            	
        if (parser.getName().equals(elementName)){            		
          // nextText reads through the matching end tag and leaves the parser on it.
          texto = parser.nextText();
        }
      }
      
      // The text is escaped before it is inserted, and the element is always given the
      // jabber:client namespace.
      String xml ="<"+elementName+" xmlns=\"jabber:client\">"+StringUtils.escapeForXML(texto)+"</"+elementName+">";		
      
      // For element body with text a<b, the string is <body xmlns="jabber:client">a&lt;b</body>,
      // while the namespace field is passed only to the extension object.
      return new XMPPPacketExtension(elementName, namespace, xml);
	}
}
