package com.cysavik.CysaVik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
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
import com.cysavik.CysaVik.xmpp.extension.MembersExtension;

import standin.ChatServer;

/** Jobs: groups (create, chat, info changes, notification settings) between the app (Ana) and two other phones. */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {

	private OtherPhone bea, carlos;
	private Activity main;

	@After
	public void tearDown() throws Exception {
		AppRunner.reset();
	}

	/** Bea and Carlos on other phones, Ana signed up on this one with both in her phone book. */
	private void threeUsers(String suffix) throws Exception {
		bea = OtherPhone.signUp("346002223" + suffix, "Bea");
		carlos = OtherPhone.signUp("346009998" + suffix, "Carlos");
		AppRunner.phoneBook("Bea", "+" + bea.phone, "Carlos", "+" + carlos.phone);
		main = AppRunner.signUp("6001112" + suffix, "Ana");
		AppRunner.online();
	}

	/** Opens the add-members chooser of the group screen and picks the users named. */
	private static void choose(Activity screen, String... names) throws Exception {
		assertTrue(screen.findViewById(R.id.addContactLayout).performClick());
		Intent intent = AppRunner.nextStarted();
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		Activity chooser = AppRunner.follow(intent);
		ListView list = (ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
		for (String name : names) {
			for (int i = 0; i < list.getChildCount(); i++) {
				if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.text_contact)).getText().toString())) {
					list.performItemClick(list.getChildAt(i), i, i);
				}
			}
		}
		assertTrue(shadowOf(chooser).clickMenuItem(R.id.ok));
		shadowOf(screen).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		AppRunner.idle(200);
	}

	private static String alert() {
		return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
	}

	/** Opens a new group from the chat list's menu, named subject, with the users named chosen. */
	private Activity newGroup(String subject, String... names) throws Exception {
		assertTrue(shadowOf(main).clickMenuItem(R.id.new_group));
		Activity screen = AppRunner.follow(AppRunner.nextStarted());
		((TextView) screen.findViewById(R.id.titleText)).setText(subject);
		choose(screen, names);
		return screen;
	}

	/** Clicks "create" and waits for the screen to close; returns the code of the group made. */
	private static String create(Activity screen) throws Exception {
		assertTrue(shadowOf(screen).clickMenuItem(R.id.new_group));
		for (long end = System.currentTimeMillis() + 20000; !screen.isFinishing() && System.currentTimeMillis() < end;) {
			AppRunner.idle(100);
		}
		assertTrue(screen.isFinishing());
		for (Conversacion c : ChadApplication.INSTANCE.getHshConv().values()) {
			if (c.getTipo() == Conversacion.TIPO.GRUPO) return c.getCodigo();
		}
		return null;
	}

	/** Picks a photo for the group screen from the gallery. */
	private static void photo(Activity screen) throws Exception {
		File picked = new File(screen.getCacheDir(), "group.jpg");
		FileOutputStream out = new FileOutputStream(picked);
		Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		out.close();
		screen.findViewById(R.id.avatar).performClick();
		AppRunner.idle(200);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		ShadowActivity.IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
		shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
	}

	@Test
	public void createGroupWithPhoto() throws Exception {
		threeUsers("01");
		Activity screen = newGroup("Amigos", "Bea");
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
