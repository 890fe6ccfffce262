/*
 * Checks the invite path for a phone book contact who is not an app user. From Carlos's info
 * screen, opened via the Contacts section, the invite entry must start ShareAppByMailActivity.
 * That activity, built and set up directly, must start an intent whose EXTRA_INTENT is an
 * ACTION_SEND carrying the server's textoCompartirAppNormal setting.
 */
package com.cysavik.CysaVik;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/** Job: inviting a phone book contact who is not an app user, by mail. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {

	@Test
	public void inviteFromTheContactInfo() throws Exception {
		// The expected mail text is set on the server before the app signs up.
		AppRunner.server().setConfig("textoCompartirAppNormal", "Ven a chatear conmigo");
		AppRunner.phoneBook("Carlos", "+34 600 999 888");
		Activity main = AppRunner.signUp("600111222", "Ana");
		((SherlockFragmentActivity) main).getSupportActionBar().setSelectedNavigationItem(1);
		AppRunner.idle(500);
		assertTrue(AppRunner.click(main.getWindow().getDecorView(), "Carlos"));
		Activity info = AppRunner.follow(AppRunner.nextStarted());

		assertTrue(AppRunner.click(info.getWindow().getDecorView(), "Invitar a Carlos"));
		Intent invite = AppRunner.nextStarted();
		assertEquals(ShareAppByMailActivity.class.getName(), invite.getComponent().getClassName());
		// The invite intent is not followed through AppRunner; building and setting up the
		// activity here is what makes it start the mail intent read next.
		Robolectric.buildActivity(ShareAppByMailActivity.class, invite).setup();
		Intent mail = AppRunner.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Ven a chatear conmigo", mail.getStringExtra(Intent.EXTRA_TEXT));
	}
}
