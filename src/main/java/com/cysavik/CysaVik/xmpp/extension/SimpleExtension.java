package com.cysavik.CysaVik.xmpp.extension;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * A child element that holds one text value, written as <name>value</name> without xmlns, so
 * the receiver parses it in the stream namespace (jabber:client) where its provider is registered.
 * The namespace given is the tag itself, so Packet.getExtension(tag) finds it.
 */
public class SimpleExtension extends DefaultPacketExtension {

	/**
	 * Null until setValue is called; a null value is written as an empty element.
	 */
	private String value;

	public SimpleExtension(String elementName, String namespace) {
		super(elementName, namespace);
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toXML() {
		StringBuilder xml = new StringBuilder();
		xml.append("<").append(getElementName()).append(">");
		if (value != null) {
			// The value is escaped so characters like '<' and '&' in the text cannot break the
			// stanza.
			xml.append(StringUtils.escapeForXML(value));
		}
		xml.append("</").append(getElementName()).append(">");
		return xml.toString();
	}
}
