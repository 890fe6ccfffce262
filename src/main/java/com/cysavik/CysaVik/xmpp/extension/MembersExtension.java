/*
 * Builds a members element whose MemberExtension children are written in insertion order. The
 * owner is both kept in a field and added to the same list, so it is written along with the
 * others. Subclasses add attributes through getAttributes, which is empty here.
 */
package com.cysavik.CysaVik.xmpp.extension;

import java.util.ArrayList;
import java.util.Collection;

import org.jivesoftware.smack.packet.DefaultPacketExtension;

public class MembersExtension extends DefaultPacketExtension{	

	/*<members>
			<owner jid=""/>
			<member jid=""/>
			<member jid=""/>
			...
	   </members>
 	 */
	private MemberExtension owner;
	public static final String name = "members";	
	private ArrayList<MemberExtension> members;
	
	private MembersExtension(String elementName, String namespace) {
		super(elementName, namespace);
	}
	
	public MembersExtension() {
		super(MembersExtension.name, MembersExtension.name);
		members = new ArrayList<MemberExtension>();
	}
	
	/**
	 * The owner is added first, so it comes before the given contacts in the output; a null owner
	 * is skipped.
	 */
	public MembersExtension(MemberExtension owner,
			Collection<? extends MemberExtension> contactos) {
		super(MembersExtension.name, MembersExtension.name);
		this.members = new ArrayList<MemberExtension>();
		this.addOwner(owner);
		this.addMembers(contactos);
	}

	@Override
	public String getElementName() {
		return MembersExtension.name;
	}
	
	@Override
	public String toXML(){
		StringBuilder xml = new StringBuilder();
		
		// getAttributes must return text that begins with a space, or the attributes run into the
		// element name.
		xml.append("<").append(this.getElementName()).append(this.getAttributes());	
		
		xml.append(">");		
		
		for (MemberExtension c : members){
			xml.append(c.toXML());
		}				
		
		xml.append("</").append(this.getElementName()).append(">");
		
		return xml.toString();
	}
	
	protected String getAttributes() {		
		return "";		
	}
	
	/**
	 * Entries are appended without checks and without setting owner flags; a null collection makes
	 * addAll throw.
	 */
	public boolean addMembers(Collection<? extends MemberExtension> contactos){
		return members.addAll(contactos);
	}
	
	/*
	 *  Añade el miembro a la colección members, no como owner
	 */
	public boolean addMember(MemberExtension c){
		if (c==null)
			return false;
		else
			return members.add(c);
	}
	
	/*
	 *  Añade el miembro a la colección members y pone la bandera isOwner a true
	 */
	public boolean addOwner(MemberExtension c){
		if (c==null)
			return false;
		else{
			c.setOwner(true);		
			owner = c;
			return this.addMember(c);
		}
		
	}
	
	public ArrayList<MemberExtension> getMembers(){
		return members;
	}
	
	public MemberExtension getOwner(){
		return owner;
	}
	
	@Override
	public String toString(){
		return members.toString();
	}
}
