// Stand-in for the entity-capabilities element of later Smack versions (not in Smack 3.2.1), own
// code: <c xmlns="http://jabber.org/protocol/caps" node="..."/>. Subclasses give the node.
package org.jivesoftware.smackx.entitycaps.packet;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class CapsExtension implements PacketExtension {

	public String getElementName() {
		return "c";
	}

	public String getNamespace() {
		return "http://jabber.org/protocol/caps";
	}

	/**
	 * Smack's own CapsExtension also writes ver and hash; this never does.
	 */
	public String getNode() {
		return null;
	}

	public String toXML() {
		StringBuilder xml = new StringBuilder();
		xml.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace()).append("\"");
		if (getNode() != null) {
			xml.append(" node=\"").append(StringUtils.escapeForXML(getNode())).append("\"");
		}
		xml.append("/>");
		return xml.toString();
	}
}
