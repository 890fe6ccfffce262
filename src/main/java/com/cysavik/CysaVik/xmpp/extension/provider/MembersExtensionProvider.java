/*
 * Parses a members element into a MembersExtension, building a Contacto from each child's jid
 * attribute. Member tags are added as plain members and owner tags through addOwner. A type of
 * leave, kick or new then sets the matching flag.
 */
package com.cysavik.CysaVik.xmpp.extension.provider;

import com.cysavik.CysaVik.base.entity.Contacto;
import com.cysavik.CysaVik.xmpp.extension.MemberExtension;
import com.cysavik.CysaVik.xmpp.extension.MembersExtension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class MembersExtensionProvider implements PacketExtensionProvider{
	
	@Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {		      
        boolean done = false;
       
        MembersExtension members = new MembersExtension();
        		
        while (!done) {
            int eventType = parser.next();
   
            if (eventType == XmlPullParser.START_TAG) {
            		
        			// A start tag that is neither member nor owner still builds a Contacto and
        			// reads its type, but the object is dropped.
        			String jid = parser.getAttributeValue("","jid");            		            			
            		
            		MemberExtension member = new Contacto(jid);
            		
                	if (parser.getName().equals("member")){
                		
                		members.addMember(member);
                		
                   	} else if (parser.getName().equals("owner")){
                   		
                   		members.addOwner(member);                   		
                   	}
                	
                	// The flag is set after the member is added, which works because the list
                	// holds that same object; <owner jid="a" type="kick"/> gets both
                	// setOwner(true) and setKick(true).
                	String type = parser.getAttributeValue("","type");
                	
                	// Comparing on the literal means an absent type attribute, read as null, sets
                	// no flag instead of throwing.
                	if ("leave".equals(type)){
                		
                		member.setLeave(true);
                		                		
                	} else if("kick".equals(type)){
                		
                		member.setKick(true);
                		
                	} else if("new".equals(type)){
                		
                		member.setNew(true);
                		
                	}
            }
            else if (eventType==XmlPullParser.END_TAG){
            	if (parser.getName().equals(members.getElementName())){
            		done = true;
            	}
            }
        }
        return members;
	}
}
