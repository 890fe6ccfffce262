/*
 * Checks the new-group screen's two refusals and then a successful creation. With only Bea chosen,
 * the create item shows the at-least-two-users alert. Adding Carlos but cutting the subject to two
 * letters shows the three-character alert, so each rule is met on its own. After the subject is
 * fixed and a photo is picked, the server's group must have the subject, three members and an
 * uploaded avatar, and each invited phone gets an inviteNotify listing all three.
 */
package com.cysavik.CysaVik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;

import android.app.Activity;
import android.widget.TextView;

import com.cysavik.CysaVik.xmpp.extension.MembersExtension;

import standin.ChatServer;

/** Job: creating a group (subject, members, photo); too few members or a short subject refused. */
public class GroupCreateTest extends Groups {

	@Test
	public void createGroupWithPhoto() throws Exception {
		threeUsers("01");
		Activity screen = newGroup("Amigos", "Bea");
		// The create item is clicked directly, not through create(), because a refusal leaves the
		// screen open and create() would wait for it to finish.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.new_group));
		AppRunner.idle(200);
		assertEquals(screen.getString(R.string.com_fusiontic_grupo_minimo_dos_usuarios), alert());
		((TextView) screen.findViewById(R.id.titleText)).setText("Am");
		choose(screen, "Carlos");
		assertTrue(shadowOf(screen).clickMenuItem(R.id.new_group));
		AppRunner.idle(200);
		assertEquals(screen.getString(R.string.use_three_chars_at_least_as_a_group_name), alert());
		((TextView) screen.findViewById(R.id.titleText)).setText("Amigos");
		photo(screen);
		String code = create(screen);

		ChatServer.Group group = AppRunner.server().getChatServer().group(code);
		assertEquals("Amigos", group.subject);
		assertEquals(3, group.members.size());
		// The avatar is looked up under the file name the server recorded in the group's photo
		// field.
		assertNotNull(AppRunner.server().getFile("/uploads/groups/avatar/" + group.photo));
		for (OtherPhone other : new OtherPhone[] { bea, carlos }) {
			Message invite = other.next("inviteNotify");
			assertEquals(code, invite.getFrom());
			assertEquals("Amigos", invite.getSubject());
			assertEquals(3, ((MembersExtension) invite.getExtension("members")).getMembers().size());
		}
		AppRunner.idle(500);
		assertTrue(AppRunner.visibleTexts(main).contains("Amigos\n"));
	}
}
