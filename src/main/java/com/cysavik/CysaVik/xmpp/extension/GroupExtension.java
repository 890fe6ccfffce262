/*
 * Members list written as a group element. It reuses MembersExtension's serialization of member
 * children and adds name and subject attributes to the start tag, with name taken from the code
 * field.
 */
package com.cysavik.CysaVik.xmpp.extension;

import org.jivesoftware.smack.util.StringUtils;

public class GroupExtension extends MembersExtension{	

	/*
	 * <group name="" subject="">
			<member/>
			...
		</group>
	 */
	public static final String name = "group";
	
	private String code;
	private String subject;
	
	@Override
	public String getElementName() {
		return GroupExtension.name;
	}
	
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getSubject() {
		return subject;
	}


	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	@Override
	protected String getAttributes() {
		StringBuilder attributes = new StringBuilder(super.getAttributes());
		// Both values are XML-escaped; a code of A&B becomes name="A&amp;B", and each attribute
		// gets a leading space so it stays apart.
		attributes.append(" ").append("name=\"").append(StringUtils.escapeForXML(this.getCode())).append("\"");
		attributes.append(" ").append("subject=\"").append(StringUtils.escapeForXML(this.getSubject())).append("\"");
		return attributes.toString();
	}
}
