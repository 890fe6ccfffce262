/*
 * Round-trips the app's Smack packet extensions: each one is written with toXML, parsed back
 * through its provider, and compared field by field. The texts used contain quotes, angle
 * brackets, ampersands and an accented letter, and one subject is empty, so escaping has to work
 * both ways. The members helper turns a member list into one string that holds jids and flags in
 * order.
 */
package com.cysavik.CysaVik.xmpp.extension;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.junit.Test;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

import com.cysavik.CysaVik.base.entity.Contacto;
import com.cysavik.CysaVik.xmpp.extension.provider.EmisorExtensionProvider;
import com.cysavik.CysaVik.xmpp.extension.provider.GroupsExtensionProvider;
import com.cysavik.CysaVik.xmpp.extension.provider.MembersExtensionProvider;

/** The app's packet extensions read back, through Smack's parser, what they write. */
public class ExtensionsTest {

	/** Parses xml as Smack hands an extension to its provider: positioned on its start tag. */
	private static PacketExtension parse(PacketExtensionProvider provider, String xml) throws Exception {
		XmlPullParser parser = new MXParser();
		// Namespace processing is on, as in Smack's own parsing.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(new StringReader("<message>" + xml + "<body>x</body></message>"));
		parser.next();
		// The first next lands on the wrapping message tag and the second on the extension's start
		// tag, where the provider expects to begin.
		parser.next();
		return provider.parseExtension(parser);
	}

	private static String members(MembersExtension m) {
		// Each member is written as its jid plus its flags in a fixed order, followed by ", ", so
		// an empty list gives an empty string.
		StringBuilder s = new StringBuilder();
		for (MemberExtension member : m.getMembers()) {
			s.append(member.getJid()).append(member.isOwner() ? " owner" : "").append(member.isKick() ? " kick" : "")
					.append(member.isLeave() ? " leave" : "").append(member.isNew() ? " new" : "").append(", ");
		}
		return s.toString();
	}

	@Test
	public void membersGroupsAndTextsComeBackAsWritten() throws Exception {
		Contacto kicked = new Contacto("7#34600000007@x"), added = new Contacto("8#34600000008@x"), left = new Contacto("9#34600000009@x");
		kicked.setKick(true);
		added.setNew(true);
		left.setLeave(true);
		// The first argument becomes the owner and reads back first, flagged owner, ahead of the
		// members listed.
		MembersExtension sent = new MembersExtension(new Contacto("1#34600000001@x"), Arrays.asList(kicked, added, left));
		MembersExtension read = (MembersExtension) parse(new MembersExtensionProvider(), sent.toXML());
		// Each flag set on a Contacto must come back on its own member, with no other flags.
		assertEquals("1#34600000001@x owner, 7#34600000007@x kick, 8#34600000008@x new, 9#34600000009@x leave, ", members(read));
		assertEquals("1#34600000001@x", read.getOwner().getJid());

		GroupExtension first = new GroupExtension(), second = new GroupExtension();
		first.setCode("g1@groups");
		// Quotes, angle brackets, an ampersand and an accented letter check escaping in both
		// directions.
		first.setSubject("Cena \"viernes\" <8> & más");
		first.addOwner(new Contacto("2#34600000002@x"));
		first.addMember(new Contacto("3#34600000003@x"));
		second.setCode("g2@groups");
		// An empty subject must read back as empty; a null would print "null" in the string
		// asserted below.
		second.setSubject("");
		second.addMember(new Contacto("4#34600000004@x"));
		// The first argument is null; only the group list is checked on the way back.
		GroupsExtension groups = new GroupsExtension(null, new ArrayList<GroupExtension>(Arrays.asList(first, second)));
		ArrayList<GroupExtension> back = ((GroupsExtension) parse(new GroupsExtensionProvider(), groups.toXML())).getGroups();
		assertEquals(2, back.size());
		// Owners come before members and keep the owner flag.
		assertEquals("g1@groups|Cena \"viernes\" <8> & más|2#34600000002@x owner, 3#34600000003@x, ",
				back.get(0).getCode() + "|" + back.get(0).getSubject() + "|" + members(back.get(0)));
		assertEquals("g2@groups||4#34600000004@x, ", back.get(1).getCode() + "|" + back.get(1).getSubject() + "|" + members(back.get(1)));

		EmisorExtension emisor = new EmisorExtension();
		emisor.setValue("Ana <ana> & \"Bea\"");
		// The provider returns a SimpleExtension whose value equals the original text once escaped
		// and read back.
		assertEquals("Ana <ana> & \"Bea\"", ((SimpleExtension) parse(new EmisorExtensionProvider(), emisor.toXML())).getValue());
	}
}
