package com.cysavik.CysaVik.xmpp.extension;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * An extension kept as the XML text its provider rebuilt, written back out unchanged.
 */
public class XMPPPacketExtension implements PacketExtension {

	private String elementName;
	private String namespace;
	private String xml;

	public XMPPPacketExtension(String elementName, String namespace, String xml) {
		this.elementName = elementName;
		this.namespace = namespace;
		this.xml = xml;
	}

	@Override
	public String getElementName() {
		return elementName;
	}

	@Override
	public String getNamespace() {
		return namespace;
	}

	@Override
	public String toXML() {
		// The text is returned as stored, not escaped or rebuilt, so it must already be
		// well-formed XML for this element.
		return xml;
	}
}
