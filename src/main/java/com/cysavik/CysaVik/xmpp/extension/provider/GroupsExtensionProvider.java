/*
 * Parses a groups element into a GroupsExtension. At each group start tag it reads name and
 * subject, then hands the same parser to GroupExtensionProvider. That provider reads up to the
 * group's closing tag, and its result is stored with the two attributes.
 */
package com.cysavik.CysaVik.xmpp.extension.provider;

import com.cysavik.CysaVik.xmpp.extension.GroupExtension;
import com.cysavik.CysaVik.xmpp.extension.GroupsExtension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class GroupsExtensionProvider  implements PacketExtensionProvider{

	/*
	 	<groups>
			<group name="" subject="">
				<member/>
				<owner/>
			</group>
			<group name="" subject="">
				<member/>
				<owner/>
			</group>
		</groups>
	 */
	@Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {		      
        boolean done = false;
       
        GroupsExtension groups = new GroupsExtension();
        		
        while (!done) {
            int eventType = parser.next();
   
            if (eventType == XmlPullParser.START_TAG) {
            	
            	if (parser.getName().equals("group")){
            		
            		// These attributes must be read now, while the parser is still on the group
            		// start tag; once the group provider moves the parser on, they can no longer
            		// be read.
            		String code = parser.getAttributeValue("","name");
            		String subject = parser.getAttributeValue("","subject");		
            		
            		GroupExtensionProvider groupProvider = new GroupExtensionProvider();
            		
            		GroupExtension group = (GroupExtension) groupProvider.parseExtension(parser);
            		
            		group.setCode(code);
            		
            		group.setSubject(subject);
            		
            		groups.addGroup(group);
               	}			
            }
            else if (eventType==XmlPullParser.END_TAG){
            	// Each group's closing tag is used up inside the group provider, so it never
            	// reaches this check.
            	if (parser.getName().equals(groups.getElementName())){
            		done = true;
            	}
            }
        }
        return groups;
	}
}
