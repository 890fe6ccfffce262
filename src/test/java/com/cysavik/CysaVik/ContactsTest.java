/*
 * Checks that the Contacts section lists every phone book entry, app user or not, under an
 * initial-letter header, and that the new-chat list offers only app users. Bea signs up on another
 * phone while Carlos exists only in Ana's phone book, so the two lists must differ on him.
 * Choosing Bea opens a chat whose texts start with her name.
 */
package com.cysavik.CysaVik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/** Job: the phone book in the Contacts section, the app users among it in "new chat". */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	@Test
	public void contactsAndNewChat() throws Exception {
		OtherPhone bea = OtherPhone.signUp("34600222333", "Bea");
		AppRunner.phoneBook("Carlos", "+34 600 999 888", "Bea", "+34600222333");
		Activity main = AppRunner.signUp("600111222", "Ana");

		((SherlockFragmentActivity) main).getSupportActionBar().setSelectedNavigationItem(1);
		AppRunner.idle(1000);
		String contacts = AppRunner.visibleTexts(main);
		// Carlos, who is not a user, is shown with his number as written in the phone book; Bea's
		// row is checked by name only.
		assertTrue(contacts, contacts.contains("B\nBea\n") && contacts.contains("C\nCarlos\n+34 600 999 888\n"));

		((SherlockFragmentActivity) main).getSupportActionBar().setSelectedNavigationItem(0);
		AppRunner.idle(500);
		assertTrue(shadowOf(main).clickMenuItem(R.id.new_chat));
		AppRunner.idle(500);
		String users = AppRunner.visibleTexts(main);
		// Carlos must be absent here because he never signed up.
		assertTrue(users, users.contains("Bea") && !users.contains("Carlos"));
		assertTrue(AppRunner.click(main.getWindow().getDecorView(), "Bea"));
		Intent open = AppRunner.nextStarted();
		assertEquals(bea.code, open.getStringExtra("codigo"));
		Activity chat = AppRunner.follow(open);
		assertTrue(AppRunner.visibleTexts(chat).startsWith("Bea\n"));
	}
}
