package com.cysavik.CysaVik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.jivesoftware.smack.packet.Message;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cysavik.CysaVik.base.entity.Conversacion;

/**
 * Steps of the group jobs (GroupCreateTest, GroupChatTest, GroupInfoTest, GroupListTest,
 * GroupSettingsTest), each run in a JVM of its own: the app (Ana) and two other phones (Bea, Carlos).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Groups {

	/**
	 * Set by threeUsers, or directly by a job that builds its own users.
	 */
	protected OtherPhone bea, carlos;
	protected Activity main;

	/** Bea and Carlos on other phones, Ana signed up on this one with both in her phone book. */
	protected void threeUsers(String suffix) throws Exception {
		// Suffix "01" gives Bea 34600222301, Carlos 34600999801 and Ana 600111201.
		bea = OtherPhone.signUp("346002223" + suffix, "Bea");
		carlos = OtherPhone.signUp("346009998" + suffix, "Carlos");
		// The phone book numbers need the "+" and country code to match the other phones.
		AppRunner.phoneBook("Bea", "+" + bea.phone, "Carlos", "+" + carlos.phone);
		main = AppRunner.signUp("6001112" + suffix, "Ana");
		AppRunner.online();
	}

	/** Opens the add-members chooser of the group screen and picks the users named. */
	protected static void choose(Activity screen, String... names) throws Exception {
		assertTrue(screen.findViewById(R.id.addContactLayout).performClick());
		Intent intent = AppRunner.nextStarted();
		// The request must be taken now so the chooser's result can be handed back to it below.
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		Activity chooser = AppRunner.follow(intent);
		// The chooser's list is the first child of its content view.
		ListView list = (ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
		for (String name : names) {
			// Only rows on screen are searched; a name not shown is silently not picked, and a
			// repeated name picks every matching row.
			for (int i = 0; i < list.getChildCount(); i++) {
				if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.text_contact)).getText().toString())) {
					list.performItemClick(list.getChildAt(i), i, i);
				}
			}
		}
		assertTrue(shadowOf(chooser).clickMenuItem(R.id.ok));
		// The chooser's result is not passed back on its own, so it is delivered here by hand.
		shadowOf(screen).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		AppRunner.idle(200);
	}

	/**
	 * The message of the latest dialog, as a string ("null" when it has none).
	 */
	protected static String alert() {
		return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
	}

	/** Opens a new group from the chat list's menu, named subject, with the users named chosen. */
	protected Activity newGroup(String subject, String... names) throws Exception {
		assertTrue(shadowOf(main).clickMenuItem(R.id.new_group));
		Activity screen = AppRunner.follow(AppRunner.nextStarted());
		((TextView) screen.findViewById(R.id.titleText)).setText(subject);
		choose(screen, names);
		return screen;
	}

	/** Clicks "create" and waits for the screen to close; returns the code of the group made. */
	protected static String create(Activity screen) throws Exception {
		// On the group screen the new_group menu item is the create button.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.new_group));
		// Waits at most 20 s for the screen to close; the assert below fails on timeout.
		for (long end = System.currentTimeMillis() + 20000; !screen.isFinishing() && System.currentTimeMillis() < end;) {
			AppRunner.idle(100);
		}
		assertTrue(screen.isFinishing());
		// Returns the first group conversation found, or null when there is none.
		for (Conversacion c : ChadApplication.INSTANCE.getHshConv().values()) {
			if (c.getTipo() == Conversacion.TIPO.GRUPO) return c.getCodigo();
		}
		return null;
	}

	/** Picks a photo for the group screen from the gallery. */
	protected static void photo(Activity screen) throws Exception {
		// A real 30x30 JPEG, so the app has a picture to decode.
		File picked = new File(screen.getCacheDir(), "group.jpg");
		FileOutputStream out = new FileOutputStream(picked);
		Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		out.close();
		screen.findViewById(R.id.avatar).performClick();
		AppRunner.idle(200);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		// The plain started intent is dropped, so the result request can be taken next.
		AppRunner.nextStarted();
		ShadowActivity.IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
		shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
	}

	/** Opens the group's info from the chat list (long press, "group info"). */
	protected Activity info() throws Exception {
		AppRunner.idle(500);
		ListView list = (ListView) main.findViewById(android.R.id.list);
		// The group is expected to be the chat list's top row.
		list.getChildAt(0).performLongClick();
		AppRunner.idle(200);
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Item 0 of the long-press menu is "group info".
		items.performItemClick(null, 0, 0);
		return AppRunner.follow(AppRunner.nextStarted());
	}

	/** Clicks the remove button of the member's row and confirms. */
	protected static void remove(Activity screen, String name) throws Exception {
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.text_contact)).getText().toString())) {
				list.getChildAt(i).findViewById(R.id.del_contact).performClick();
			}
		}
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRunner.idle(1000);
	}

	/** A group message of a phone's app: accion, the group as to, the stanza id. */
	protected static Message toGroup(String code, String accion, String id) {
		// The group code goes as the message's to, with type groupchat.
		Message m = new Message(code, Message.Type.groupchat);
		m.setAccion(accion);
		m.setPacketID(id);
		return m;
	}
}
