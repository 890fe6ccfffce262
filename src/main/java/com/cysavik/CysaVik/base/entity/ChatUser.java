package com.cysavik.CysaVik.base.entity;

import com.cysavik.CysaVik.xmpp.extension.MemberExtension;
import com.cysavik.CysaVik.xmpp.extension.MembersExtension;

import org.jivesoftware.smack.util.StringUtils;

/**
 * A chat participant that can be written as a member of a members extension:
 * &lt;owner jid=""/&gt; or &lt;member jid="" type="leave|kick|new"/&gt;. The jid comes from
 * getJid(), which each subclass maps to its own code.
 */
public abstract class ChatUser extends C2WBean implements MemberExtension {

	private boolean owner;
	private boolean leave;
	private boolean kick;
	private boolean isNew;

	public boolean isOwner() {
		return owner;
	}

	public void setOwner(boolean isOwner) {
		this.owner = isOwner;
	}

	public boolean isLeave() {
		return leave;
	}

	public void setLeave(boolean leave) {
		this.leave = leave;
	}

	public boolean isKick() {
		return kick;
	}

	public void setKick(boolean isKick) {
		this.kick = isKick;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	@Override
	public String getElementName() {
		// An owner is always written as <owner>, and it still gets a type attribute if one of the
		// flags is set.
		return owner ? "owner" : "member";
	}

	@Override
	public String getNamespace() {
		return MembersExtension.name;
	}

	@Override
	public String toXML() {
		StringBuilder xml = new StringBuilder();
		xml.append("<").append(getElementName()).append(" jid=\"");
		// A null jid is written as jid="". Otherwise it is escaped so that quotes and ampersands
		// keep the XML valid.
		if (getJid() != null)
			xml.append(StringUtils.escapeForXML(getJid()));
		xml.append("\"");
		// Only one type is written, in the priority leave, kick, new. With leave and new both set,
		// it gives type="leave".
		String type = leave ? "leave" : kick ? "kick" : isNew ? "new" : null;
		if (type != null)
			xml.append(" type=\"").append(type).append("\"");
		xml.append("/>");
		return xml.toString();
	}

}
