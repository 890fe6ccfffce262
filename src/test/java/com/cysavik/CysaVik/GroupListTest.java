/*
 * Builds a group entirely from the other phones before Ana's app exists, then checks that signing
 * up brings it in. Bea creates the group with Ana and Carlos, renames it and sets its photo while
 * Ana is only a server user. After Ana signs up and a group message arrives, the list must show
 * the latest subject, the avatar file must be on the device and the info screen must list both
 * members. Later subject and kick changes from Bea must then reach the app while it is online.
 */
package com.cysavik.CysaVik;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;

import com.cysavik.CysaVik.base.entity.Contacto;
import com.cysavik.CysaVik.constants.AppConstants;
import com.cysavik.CysaVik.xmpp.extension.MembersExtension;

import standin.ChatServer;

/** Job: the group list brings a fresh app up to date. */
public class GroupListTest extends Groups {

	@Test
	public void freshAppGetsItsGroups() throws Exception {
		bea = OtherPhone.signUp("34600222304", "Bea");
		carlos = OtherPhone.signUp("34600999804", "Carlos");
		// Ana is added on the server with no app, so her address is built by hand as id, "#",
		// phone, "@" and the user domain.
		String ana = AppRunner.server().addUser("34600111204", "Ana", null).id + "#34600111204@" + ChatServer.USER_DOMAIN;
		// The group code's leading id matches the avatar file name bea.id + "_1_1.jpg" used below.
		String code = bea.id + "#1#1@" + ChatServer.GROUPS_DOMAIN;
		Message create = toGroup(code, "createGroup", "1");
		create.setSubject("Amigos");
		create.addExtension(new MembersExtension(new Contacto(bea.code), Arrays.asList(new Contacto(ana), new Contacto(carlos.code))));
		bea.send(create);
		bea.next("createGroupConfirm");
		Message subject = toGroup(code, "subjectChange", "2");
		subject.setSubject("Amigos 2");
		bea.send(subject);
		// Three bytes are enough, because only the file's arrival on the device is checked, not
		// its content.
		AppRunner.server().putFile("/uploads/groups/avatar/" + bea.id + "_1_1.jpg", new byte[] { 1, 2, 3 });
		bea.send(toGroup(code, "photoChange", "3"));
		bea.next("photoChangeConfirm");

		AppRunner.phoneBook("Bea", "+" + bea.phone, "Carlos", "+" + carlos.phone);
		main = AppRunner.signUp("600111204", "Ana");
		AppRunner.online();
		// No assert reads this message; it is sent after Ana comes online and before the
		// two-second idle that precedes the list checks.
		Message hello = toGroup(code, "messageSend", "4");
		hello.setTipo("0");
		hello.setBody("Hola");
		bea.send(hello);
		AppRunner.idle(2000);
		assertTrue(AppRunner.visibleTexts(main).contains("Amigos 2\n"));
		assertTrue(new File(AppConstants.FILE_AVATAR, bea.id + "_1_1.jpg").exists());
		String members = AppRunner.visibleTexts(info());
		assertTrue(members, members.contains("Bea\n") && members.contains("Carlos\n"));

		// Later changes reach the app as a member
		subject = toGroup(code, "subjectChange", "5");
		subject.setSubject("Amigos 3");
		bea.send(subject);
		Message kick = toGroup(code, "kickMember", "6");
		kick.addExtension(new MembersExtension(new Contacto(bea.code), Arrays.asList(new Contacto(carlos.code))));
		bea.send(kick);
		// Carlos's kickMe confirms the kick went through before the app is checked.
		assertNotNull(carlos.next("kickMe"));
		AppRunner.idle(1000);
		assertTrue(AppRunner.visibleTexts(main).contains("Amigos 3\n"));
		members = AppRunner.visibleTexts(info());
		assertTrue(members, members.contains("Bea\n") && !members.contains("Carlos\n"));
	}
}
