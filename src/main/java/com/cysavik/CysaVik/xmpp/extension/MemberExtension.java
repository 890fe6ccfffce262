/*
 * Contract for one group member: a JID, an owner flag, and the leave, kick and new flags matching
 * the type attribute a member element can carry.
 */
package com.cysavik.CysaVik.xmpp.extension;

import org.jivesoftware.smack.packet.PacketExtension;

public interface MemberExtension extends PacketExtension {
	
	public String getJid(); 
	public void setJid(String jid);
	public boolean isOwner();
	public void setOwner(boolean isOwner);
	
	// <member jid="" type="leave"/>
	public boolean isLeave();
	public void setLeave(boolean leave);		
	
	// <member jid="" type="kick"/>
	public boolean isKick();
	public void setKick(boolean isKick);
			
	// <member jid="" type="new"/>
	public boolean isNew();
	public void setNew(boolean isNew);

}
