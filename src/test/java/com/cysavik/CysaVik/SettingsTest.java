/*
 * Signs up a second user over XMPP, registers the app's user with her in the phone book, then
 * changes six settings on the preferences screen and checks that each is obeyed. The effects
 * checked are .nomedia markers in the image and video folders, a notification with a red light and
 * no sound, a chat that keeps the screen on and sends on Enter, and a shared photo uploaded byte
 * for byte. choose finds settings by their Spanish titles and entries, so those texts are part of
 * the test.
 */
package com.cysavik.CysaVik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.cysavik.CysaVik.constants.AppConstants;

/** Job: the settings, kept and followed by the code that reads them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void settingsAreKeptAndFollowed() throws Exception {
		// The other phone signs up first so that the app's contact sync finds her account when the
		// app user registers.
		OtherPhone bea = OtherPhone.signUp("34600222333", "Bea");
		AppRunner.phoneBook("Bea", "+34600222333");
		Activity main = AppRunner.signUp("600111222", "Ana");
		AppRunner.online();
		String ana = ChadApplication.INSTANCE.getUser_2().getCodigo();
		// The marker must be missing before the settings change and present in both folders after
		// them.
		assertFalse(new File(AppConstants.FILE_IMAGE, ".nomedia").exists());

		assertTrue(shadowOf(main).clickMenuItem(R.id.settings));
		PreferenceActivity settings = (PreferenceActivity) AppRunner.follow(AppRunner.nextStarted());
		choose(settings, "Enviar con Intro", null);
		choose(settings, "Mantener la pantalla encendida", null);
		choose(settings, "Mostrar imágenes en la galería", null);
		choose(settings, "Comprimir imágenes", "No");
		choose(settings, "Color del LED", "Rojo");
		choose(settings, "Sonido en chats", "Desactivado");
		assertTrue(new File(AppConstants.FILE_IMAGE, ".nomedia").exists() && new File(AppConstants.FILE_VIDEO, ".nomedia").exists());

		// A message while the app is hidden: red light, no sound
		bea.send(ana, "messageSend", "Hola Ana", "7");
		// Waiting for the delivery confirmation ensures the app has handled the message before its
		// notification is read.
		bea.next("messageConfirmReceive");
		AppRunner.idle(500);
		Notification notification = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals(Color.RED, notification.ledARGB);
		// The DEFAULT_SOUND bit must be clear when the chat sound is switched off.
		assertEquals(0, notification.defaults & Notification.DEFAULT_SOUND);

		// The chat keeps the screen on and sends with the Enter key
		assertTrue(AppRunner.click(main.getWindow().getDecorView(), "Bea"));
		Activity chat = AppRunner.follow(AppRunner.nextStarted());
		assertTrue((chat.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		EditText text = (EditText) chat.findViewById(R.id.edit_text_send);
		text.setText("Voy");
		// Sends through the keyboard's editor action rather than a button, which is what the Enter
		// setting controls.
		text.onEditorAction(EditorInfo.IME_ACTION_SEND);
		assertEquals("Voy", bea.next("messageReceive").getBody());

		// A photo shared from another app goes as it is, uncompressed
		Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// JPEG at quality 100; with compression off the uploaded file must match these bytes
		// exactly.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
		File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "foto.jpg");
		photo.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(photo);
		out.write(jpeg.toByteArray());
		out.close();
		Activity share = AppRunner.follow(new Intent(Intent.ACTION_SEND).setClass(main, ShareActivity.class).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)));
		assertTrue(AppRunner.click(share.getWindow().getDecorView(), "Bea"));
		assertTrue(shadowOf(share).clickMenuItem(R.id.ok));
		// The received message's body holds the upload's name, which is looked up under /uploads/
		// on the server.
		assertArrayEquals(jpeg.toByteArray(), AppRunner.server().getFile("/uploads/" + bea.next("messageReceive").getBody()));
	}

	/** Taps the setting with that title, and picks the entry of its list if it has one. */
	private static void choose(PreferenceActivity settings, String title, String entry) throws Exception {
		// Clicks every row whose title matches, so a title listed twice would be clicked twice.
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (title.equals(String.valueOf(((Preference) list.getAdapter().getItem(i)).getTitle()))) {
				list.performItemClick(null, i, 0);
			}
		}
		// Lets the click run on the main looper so that any dialog it opens exists before it is
		// looked for.
		AppRunner.idle(100);
		if (entry != null) {
			// A list setting opens an AlertDialog; its row is chosen by the text it shows.
			ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
			for (int i = 0; i < entries.getCount(); i++) {
				if (entry.equals(String.valueOf(entries.getItemAtPosition(i)))) {
					entries.performItemClick(null, i, 0);
				}
			}
			AppRunner.idle(100);
		}
	}
}
