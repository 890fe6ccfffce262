/*
 * Checks Bea's contact info screen, reached from the info bar of Ana's chat with her, after Bea
 * sends a photo message and an app status. The screen must show her name, status and number.
 * Tapping the number must start a call, the attachments viewer must list the photo, and clearing
 * must empty the chat's media. The "Message" button is then checked from two entry points: from
 * the chat it finishes the info screen, and from the Contacts section it starts DetailActivity
 * with Bea's code.
 */
package com.cysavik.CysaVik;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.cysavik.CysaVik.service.DBManager;

/** Job: a contact's info, opened from the chat's info bar. */
@RunWith(RobolectricTestRunner.class)
public class ContactInfoTest {

	@Test
	public void contactInfoFromTheChat() throws Exception {
		OtherPhone bea = OtherPhone.signUp("34600222333", "Bea");
		AppRunner.phoneBook("Bea", "+34600222333");
		Activity main = AppRunner.signUp("600111222", "Ana");
		AppRunner.online();
		// A 4x4 bitmap compressed as JPEG gives real image bytes for the thumbnail path, which is
		// the body "bea-1.jpg" plus ".thumb.jpg".
		Bitmap thumb = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		thumb.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
		AppRunner.server().putFile("/uploads/bea-1.jpg.thumb.jpg", jpeg.toByteArray());
		Message photo = new Message(ChadApplication.INSTANCE.getUser_2().getCodigo(), Message.Type.chat);
		photo.setAccion("messageSend");
		// Tipo "1" with the file name as body is the same form MediaTest uses for a photo.
		photo.setTipo("1");
		photo.setBody("bea-1.jpg");
		photo.setPacketID("7");
		bea.send(photo);
		bea.next("messageConfirmReceive");
		// The estadoapp presence carries Bea's status text, which the info screen must show.
		Presence status = new Presence(Presence.Type.estadoapp);
		status.setMessage("En el gimnasio");
		bea.send(status);
		AppRunner.idle(500);

		assertTrue(AppRunner.click(main.getWindow().getDecorView(), "Bea"));
		Activity chat = AppRunner.follow(AppRunner.nextStarted());
		chat.findViewById(R.id.infoLayout).performClick();
		Activity info = AppRunner.follow(AppRunner.nextStarted());
		String texts = AppRunner.visibleTexts(info);
		// Each expected piece is followed by "\n" so it matches a whole text and not part of a
		// longer one.
		assertTrue(texts, texts.startsWith("Bea\n") && texts.contains("En el gimnasio\n") && texts.contains("+34600222333\n"));

		assertTrue(AppRunner.click(info.getWindow().getDecorView(), "+34600222333"));
		Intent call = AppRunner.nextStarted();
		// Tapping the number must start ACTION_CALL with a tel: URI of the number exactly as
		// written in the phone book.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+34600222333", call.getDataString());

		info.findViewById(R.id.btn_info_attachments).performClick();
		Activity viewer = AppRunner.follow(AppRunner.nextStarted());
		assertTrue(viewer instanceof ImageViewerActivity);
		// One grid item: the single photo Bea sent.
		assertEquals(1, ((GridView) viewer.findViewById(R.id.image_grid)).getAdapter().getCount());

		info.findViewById(R.id.btn_clear_chat).performClick();
		AppRunner.idle(200);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRunner.idle(200);
		// The conversation must still exist after clearing, because its getIdConv is read here to
		// query the media messages.
		assertTrue(DBManager.getInstance().readMediaMensajes(ChadApplication.INSTANCE.getConversacion(bea.code).getIdConv()).isEmpty());
		// With nothing left to clear, the clear button is no longer shown.
		assertFalse(info.findViewById(R.id.btn_clear_chat).isShown());

		// "Message" goes back to the chat it came from; from the Contacts section it opens the chat
		info.findViewById(R.id.btn_chad).performClick();
		assertTrue(info.isFinishing());
		((SherlockFragmentActivity) main).getSupportActionBar().setSelectedNavigationItem(1);
		AppRunner.idle(500);
		assertTrue(AppRunner.click(main.getWindow().getDecorView(), "Bea"));
		info = AppRunner.follow(AppRunner.nextStarted());
		info.findViewById(R.id.btn_chad).performClick();
		Intent open = AppRunner.nextStarted();
		assertEquals(DetailActivity.class.getName(), open.getComponent().getClassName());
		// The chat to open is given by the "codigo" extra, which must be Bea's code.
		assertEquals(bea.code, open.getStringExtra("codigo"));
	}
}
