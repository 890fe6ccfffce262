/*
 * Takes the group info screen through each change it can make, checking both what the other phones
 * receive and the server's Group record. A subject edit goes out when leaving with back. A photo
 * goes out as a photoChangeNotify plus an upload. Removing and then re-adding Carlos moves the
 * member count from 3 to 2 and back to 3. Finally Ana removes herself: Bea is told and becomes
 * owner, the app drops the conversation, and a GroupActivity started for that code finishes at
 * once.
 */
package com.cysavik.CysaVik;

import static org.junit.Assert.*;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.cysavik.CysaVik.base.ui.C2WActivity;

import standin.ChatServer;

/** Job: the group info screen: subject, photo, remove and add a member, leave. */
public class GroupInfoTest extends Groups {

	@Test
	public void groupInfoChanges() throws Exception {
		threeUsers("03");
		String code = create(newGroup("Amigos", "Bea", "Carlos"));
		ChatServer.Group group = AppRunner.server().getChatServer().group(code);
		Activity screen = info();
		((TextView) screen.findViewById(R.id.titleText)).setText("Amigos 2");
		// The subject change is sent when the screen is left with back.
		screen.onBackPressed();
		assertEquals("Amigos 2", bea.next("subjectChangeNotify").getSubject());
		assertEquals("Amigos 2", carlos.next("subjectChangeNotify").getSubject());
		AppRunner.idle(500);
		assertTrue(AppRunner.visibleTexts(main).contains("Amigos 2\n"));

		screen = info();
		photo(screen);
		assertNotNull(bea.next("photoChangeNotify"));
		// Polls for up to 20 seconds, in 100 ms idles, until the loading indicator hides, before
		// the uploaded avatar is looked for.
		for (long end = System.currentTimeMillis() + 20000; ((C2WActivity) screen).isLoadingShowing() && System.currentTimeMillis() < end;) {
			AppRunner.idle(100);
		}
		assertNotNull(AppRunner.server().getFile("/uploads/groups/avatar/" + group.photo));

		remove(screen, "Carlos");
		assertNotNull(carlos.next("kickMe"));
		assertNotNull(bea.next("kickMemberNotify"));
		assertEquals(2, group.members.size());
		choose(screen, "Carlos");
		// As with the subject, the re-added member goes out on back.
		screen.onBackPressed();
		assertNotNull(carlos.next("inviteNotify"));
		assertNotNull(bea.next("inviteNotify"));
		assertEquals(3, group.members.size());

		screen = info();
		assertTrue(AppRunner.visibleTexts(screen).contains("Carlos"));
		remove(screen, screen.getString(R.string.group_list_you));
		assertNotNull(bea.next("leaveGroupNotify"));
		// With Ana gone, ownership passes to Bea.
		assertEquals(bea.id, group.owner);
		assertNull(ChadApplication.INSTANCE.getConversacion(code));
		// The info screen of a group no longer held closes
		Intent intent = new Intent(main, GroupActivity.class).putExtra("codigoConversacion", code);
		assertTrue(Robolectric.buildActivity(GroupActivity.class, intent).setup().get().isFinishing());
	}
}
