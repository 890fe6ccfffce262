/*
 * Checks photos in both directions of a one-to-one chat. Bea's side puts a photo and its thumbnail
 * on the server, then sends a tipo "1" message naming the file, with MD5 extensions for both.
 * Ana's app must download the file on request with a matching MD5 and open it in
 * ImageViewerActivity. Ana then picks a gallery image through the attach menu, and the
 * announcement Bea receives must carry an md5File equal to the MD5 of the file stored on the
 * server under the announced name.
 */
package com.cysavik.CysaVik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;
import android.app.AlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.cysavik.CysaVik.constants.AppConstants;
import com.cysavik.CysaVik.xmpp.extension.ElementExtension;

/** Job: photos in a chat, sent (uploaded and announced) and received (downloaded and opened). */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

	@Test
	public void photoSentAndReceived() throws Exception {
		OtherPhone bea = OtherPhone.signUp("34600222333", "Bea");
		AppRunner.phoneBook("Bea", "+34600222333");
		Activity main = AppRunner.signUp("600111222", "Ana");
		AppRunner.online();
		String ana = ChadApplication.INSTANCE.getUser_2().getCodigo();

		// Bea's photo, uploaded by her phone, then announced
		byte[] photo = jpeg(40, Color.RED), thumb = jpeg(10, Color.RED);
		AppRunner.server().putFile("/uploads/bea-1.jpg", photo);
		// The thumbnail sits at the photo's path plus ".thumb.jpg".
		AppRunner.server().putFile("/uploads/bea-1.jpg.thumb.jpg", thumb);
		Message m = new Message(ana, Message.Type.chat);
		m.setAccion("messageSend");
		m.setTipo("1");
		m.setBody("bea-1.jpg");
		m.setPacketID("7");
		m.addExtension(md5("md5File", photo));
		m.addExtension(md5("md5Thumb", thumb));
		bea.send(m);
		bea.next("messageConfirmReceive");
		AppRunner.idle(500);
		assertTrue(AppRunner.click(main.getWindow().getDecorView(), "Bea"));
		Activity chat = AppRunner.follow(AppRunner.nextStarted());
		ListView list = (ListView) chat.findViewById(android.R.id.list);
		// The photo is the newest row, so its download button is taken from the list's last child.
		list.getChildAt(list.getChildCount() - 1).findViewById(R.id.btnDownload).performClick();
		AppRunner.idle(2000);
		File downloaded = new File(AppConstants.FILE_IMAGE, "bea-1.jpg");
		// Equal MD5 hex strings show the downloaded file matches the bytes put on the server.
		assertEquals(DigestUtils.md5Hex(photo), DigestUtils.md5Hex(new java.io.FileInputStream(downloaded)));
		list.getChildAt(list.getChildCount() - 1).findViewById(R.id.imgMessage).performClick();
		Intent viewer = AppRunner.nextStarted();
		assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
		Activity image = AppRunner.follow(viewer);
		assertNotNull(((ImageView) image.findViewById(R.id.image_full)).getDrawable());
		// The viewer is closed before the chat is used again for sending.
		image.finish();

		// Ana sends a photo from the gallery
		File picked = new File(chat.getCacheDir(), "picked.jpg");
		FileOutputStream out = new FileOutputStream(picked);
		out.write(jpeg(60, Color.BLUE));
		out.close();
		assertTrue(shadowOf(chat).clickMenuItem(R.id.detail_menu_attach));
		AppRunner.idle(200);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		// No gallery app runs: the pending request is answered directly with RESULT_OK and the
		// picked file's URI.
		ShadowActivity.IntentForResult gallery = shadowOf(chat).getNextStartedActivityForResult();
		shadowOf(chat).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Message announced = bea.next("messageReceive");
		assertEquals("1", announced.getTipo());
		String md5File = ((ElementExtension) announced.getExtension("md5File")).getValue();
		// The announced body is the uploaded name, which need not be "picked.jpg", so the server
		// file is looked up by it.
		assertEquals(md5File, DigestUtils.md5Hex(AppRunner.server().getFile("/uploads/" + announced.getBody())));
	}

	/**
	 * Builds an extension element called name whose value is the MD5 hex of data, as for md5File
	 * and md5Thumb above.
	 */
	private static ElementExtension md5(String name, byte[] data) {
		ElementExtension e = new ElementExtension(name);
		e.setValue(DigestUtils.md5Hex(data));
		return e;
	}

	/**
	 * Returns a size-by-size bitmap filled with color and compressed as JPEG at quality 80; for
	 * example, jpeg(40, Color.RED) gives a 40x40 red image.
	 */
	private static byte[] jpeg(int size, int color) {
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		return out.toByteArray();
	}
}
