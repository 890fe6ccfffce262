/*
 * Parses the children of a group element into a GroupExtension. Each member or owner start tag
 * becomes a Contacto built from its jid attribute. The group's name and subject are not read here.
 */
package com.cysavik.CysaVik.xmpp.extension.provider;

import com.cysavik.CysaVik.base.entity.Contacto;
import com.cysavik.CysaVik.xmpp.extension.GroupExtension;
import com.cysavik.CysaVik.xmpp.extension.MemberExtension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class GroupExtensionProvider implements PacketExtensionProvider{

	/*
		<group name="" subject="">
			<member jid=""/>
			<owner jid=""/>
		</group>
	 */
	@Override
	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {		      
		boolean done = false;

		GroupExtension group = new GroupExtension();

		while (!done) {
			int eventType = parser.next();

			if (eventType == XmlPullParser.START_TAG) {					
				// Any other start tag also builds a Contacto but adds it nowhere; a missing jid
				// attribute yields null.
				String jid = parser.getAttributeValue("","jid");

				MemberExtension member = new Contacto(jid);

				if (parser.getName().equals("member")){
					group.addMember(member);
				} else if (parser.getName().equals("owner")){
					group.addOwner(member);
				}			
			}
			else if (eventType==XmlPullParser.END_TAG){
				// Only the closing group tag ends the loop; end tags with any other name are
				// passed over.
				if (parser.getName().equals(group.getElementName())){
					done = true;
				}
			}
		}
		return group;
	}

}
