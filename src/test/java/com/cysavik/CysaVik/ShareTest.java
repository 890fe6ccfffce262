/*
 * Checks forwarding and sharing from the app user's side, with two other XMPP users as receivers.
 * A message from one of them is opened from the main list, forwarded by a long press to both, and
 * then plain text sent by another app through ShareActivity goes to one of them. Each receiver's
 * next messageReceive must carry the expected body.
 */
package com.cysavik.CysaVik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

/** Job: forwarding a message to several users, and sharing from another app. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	@Test
	public void forwardToSeveralAndShareText() throws Exception {
		OtherPhone bea = OtherPhone.signUp("34600222333", "Bea");
		OtherPhone carlos = OtherPhone.signUp("34600999888", "Carlos");
		AppRunner.phoneBook("Bea", "+34600222333", "Carlos", "+34600999888");
		Activity main = AppRunner.signUp("600111222", "Ana");
		AppRunner.online();
		// The stanza id "7" serves as the sender's local message id.
		bea.send(ChadApplication.INSTANCE.getUser_2().getCodigo(), "messageSend", "Hola Ana", "7");
		bea.next("messageConfirmReceive");
		AppRunner.idle(500);
		assertTrue(AppRunner.click(main.getWindow().getDecorView(), "Hola Ana"));
		Activity chat = AppRunner.follow(AppRunner.nextStarted());

		ListView messages = (ListView) chat.findViewById(android.R.id.list);
		// Long-presses the last row of the chat's message list to open its options dialog.
		messages.getChildAt(messages.getChildCount() - 1).performLongClick();
		AppRunner.idle(200);
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			// Picks the forward option by its Spanish label.
			if ("Reenviar".equals(String.valueOf(items.getItemAtPosition(i)))) items.performItemClick(null, i, 0);
		}
		Activity share = AppRunner.follow(AppRunner.nextStarted());
		assertTrue(AppRunner.click(share.getWindow().getDecorView(), "Bea"));
		assertTrue(AppRunner.click(share.getWindow().getDecorView(), "Carlos"));
		// The ok menu item sends to every user ticked before it, here both receivers.
		assertTrue(shadowOf(share).clickMenuItem(R.id.ok));
		assertEquals("Hola Ana", bea.next("messageReceive").getBody());
		assertEquals("Hola Ana", carlos.next("messageReceive").getBody());

		// An ACTION_SEND intent as another app would send it, aimed straight at ShareActivity.
		Intent send = new Intent(Intent.ACTION_SEND).setClass(RuntimeEnvironment.getApplication(), ShareActivity.class)
				.setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Mira esto");
		share = AppRunner.follow(send);
		assertTrue(AppRunner.click(share.getWindow().getDecorView(), "Carlos"));
		assertTrue(shadowOf(share).clickMenuItem(R.id.ok));
		assertEquals("Mira esto", carlos.next("messageReceive").getBody());
	}
}
