/*
 * Container that writes a groups element with no attributes. Inside, each GroupExtension is
 * written in list order. New groups go in through addGroup, which appends to the same list
 * getGroups returns.
 */
package com.cysavik.CysaVik.xmpp.extension;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.DefaultPacketExtension;

public class GroupsExtension extends DefaultPacketExtension{	

	/*
	 * <groups>
			<group/>
			<group/>
			...
		</groups>
	 */
	public static final String name = "groups";	
	private ArrayList<GroupExtension> groups;	
		
	private GroupsExtension(String elementName, String namespace) {
		super(elementName, namespace);
	}
	
	public GroupsExtension() {
		super(GroupsExtension.name, GroupsExtension.name);
		groups = new ArrayList<GroupExtension>();
	}
	
	/**
	 * Stores the caller's list itself, so changes made through either reference show up in both.
	 */
	public GroupsExtension(MemberExtension owner,
			ArrayList<GroupExtension> grupos) {
		super(GroupsExtension.name, GroupsExtension.name);
		groups = grupos;
	}

	@Override
	public String getElementName() {
		return GroupsExtension.name;
	}
	
	@Override
	public String toXML(){
		StringBuilder xml = new StringBuilder();
		
		xml.append("<").append(this.getElementName());	
		
		xml.append(">");		
		
		// With an empty list the output is just <groups></groups>.
		for (GroupExtension c : groups){
			xml.append(c.toXML());
		}				
		
		xml.append("</").append(this.getElementName()).append(">");
		
		return xml.toString();
	}
	
	/**
	 * Returns the live list, not a copy, so edits here change what toXML writes.
	 */
	public ArrayList<GroupExtension> getGroups(){
		return groups;
	}
	
	@Override
	public String toString(){
		return groups.toString();
	}
	
	public void addGroup(GroupExtension group){
		this.getGroups().add(group);
	}
}
