/*
 * Drives the app as Ana through one chat with Bea, who is on another phone. A message that arrives
 * while the Contacts tab is selected must show as an unread count on the Chats tab. The chat's
 * context menu must then open Bea's info and delete the chat. The test and its chooseAction helper
 * both act on the first row of the main list, which is Bea's chat since no other chat exists here.
 * Deletion is checked three ways: in the visible texts, in the app's conversation and in the
 * stored chats.
 */
package com.cysavik.CysaVik;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.cysavik.CysaVik.service.DBManager;

/** Job: the chat list's unread count and the actions on a chat of the list. */
@RunWith(RobolectricTestRunner.class)
public class ChatListTest {

	@Test
	public void unreadCountContactInfoAndDelete() throws Exception {
		OtherPhone bea = OtherPhone.signUp("34600222333", "Bea");
		AppRunner.phoneBook("Bea", "+34600222333");
		Activity main = AppRunner.signUp("600111222", "Ana");
		AppRunner.online();
		// The message arrives while the Contacts tab shows; back on Chats the tab counts it
		ActionBar bar = ((MainActivity) main).getSupportActionBar();
		bar.selectTab(bar.getTabAt(1));
		bea.send(ChadApplication.INSTANCE.getUser_2().getCodigo(), "messageSend", "Hola Ana", "7");
		// Waiting for Bea's receipt confirmation ties the count check to the app having taken the
		// message in, not just to it being sent.
		bea.next("messageConfirmReceive");
		AppRunner.idle(500);
		bar.selectTab(bar.getTabAt(0));
		AppRunner.idle(200);
		assertEquals("Chats (1)", bar.getTabAt(0).getText());

		ListView list = (ListView) main.findViewById(android.R.id.list);
		// The code is kept before deletion so the checks afterwards can look the chat up by it.
		String code = bea.code;
		chooseAction(list, "Ver contacto");
		Activity info = AppRunner.follow(AppRunner.nextStarted());
		assertTrue(info instanceof GroupActivity);
		assertTrue(AppRunner.visibleTexts(info), AppRunner.visibleTexts(info).startsWith("Bea\n") && AppRunner.visibleTexts(info).contains("+34600222333"));

		chooseAction(list, "Borrar");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRunner.idle(500);
		assertFalse(AppRunner.visibleTexts(main).contains("Hola Ana"));
		assertNull(ChadApplication.INSTANCE.getConversacion(code));
		assertFalse(DBManager.getInstance().readChats().containsKey(code));
	}

	/** Long-presses the first chat and picks the action of the context menu with that label. */
	private static void chooseAction(ListView list, String label) throws Exception {
		list.getChildAt(0).performLongClick();
		AppRunner.idle(200);
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			// Menu items are matched by their string form; a label that matches no item leaves the
			// menu unclicked.
			if (label.equals(String.valueOf(items.getItemAtPosition(i)))) {
				items.performItemClick(null, i, 0);
			}
		}
		// This second idle comes before the caller reads AppRunner.nextStarted or the latest
		// dialog.
		AppRunner.idle(200);
	}
}
