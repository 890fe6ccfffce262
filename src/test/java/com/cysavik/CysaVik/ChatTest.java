/*
 * A single Robolectric test drives a chat between the app, signed up as Ana, and OtherPhone as
 * Bea. It covers an incoming message and its receipt, the chat list, opening the chat, the typing
 * notice, sending with a blank-text check, the read state, a pause and resume, and a message
 * without a date fed straight into XMPPCommandManager. Each step builds on the state the previous
 * one left, with AppRunner.idle giving the app's background work time in between.
 */
package com.cysavik.CysaVik;

import static org.junit.Assert.*;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import androidx.test.platform.app.InstrumentationRegistry;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.cysavik.CysaVik.base.entity.Mensaje;
import com.cysavik.CysaVik.commands.XMPPCommandManager;
import com.cysavik.CysaVik.commands.base.CommandManager;
import com.cysavik.CysaVik.service.XMPPService;

/** Job: one-to-one chat between the app (Ana) and the other phone (Bea). */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	@Test
	public void textTypingAndDeliveryReceipt() throws Exception {
		// Bea exists on the server and in the phone book before Ana signs up, so the chat list can
		// show her by name.
		OtherPhone bea = OtherPhone.signUp("34600222333", "Bea");
		AppRunner.phoneBook("Bea", "+34600222333");
		Activity main = AppRunner.signUp("600111222", "Ana");
		AppRunner.online();
		// Ana's code is the address Bea's packets are sent to.
		String ana = ChadApplication.INSTANCE.getUser_2().getCodigo();

		// The last argument is the packet id; Bea's receipt must carry the same "7".
		bea.send(ana, "messageSend", "Hola Ana", "7");
		assertEquals("7", bea.next("messageConfirmReceive").getPacketID());
		AppRunner.idle(500);
		String list = AppRunner.visibleTexts(main);
		// The list shows the sender, the text followed by a 1, and the tab title counts one chat.
		assertTrue(list, list.contains("Bea\n") && list.contains("Hola Ana\n1\n") && list.contains("Chats (1)"));

		assertTrue(AppRunner.click(main.getWindow().getDecorView(), "Hola Ana"));
		// follow turns the next started activity into a running one, here the chat with Bea.
		Activity chat = AppRunner.follow(AppRunner.nextStarted());
		assertTrue(AppRunner.visibleTexts(chat).contains("Hola Ana"));

		bea.send(ana, "messageEscribiendo", null, null);
		AppRunner.idle(500);
		assertEquals(chat.getString(R.string.com_fusiontic_escribiendo), ((TextView) chat.findViewById(R.id.infoSubtitle)).getText().toString());

		TextView text = (TextView) chat.findViewById(R.id.edit_text_send);
		// A blank message is tried first; since Bea's next messageReceive is "Hola Bea", the blank
		// one produced no packet.
		text.setText("  ");
		chat.findViewById(R.id.send_button).performClick();
		text.setText("Hola Bea");
		chat.findViewById(R.id.send_button).performClick();
		Message received = bea.next("messageReceive");
		assertEquals("Hola Bea", received.getBody());

		// Bea confirms with the id of the packet she got, after which the last list item must be
		// MESSAGE_READ.
		bea.send(ana, "messageConfirmReceive", null, received.getPacketID());
		AppRunner.idle(1000);
		ListView messages = (ListView) chat.findViewById(android.R.id.list);
		Mensaje sent = (Mensaje) messages.getAdapter().getItem(messages.getAdapter().getCount() - 1);
		assertEquals("Hola Bea", sent.getMessage());
		assertEquals(Mensaje.MESSAGE_READ, sent.getLeido());

		// Away and back (another app in front), the chat shows the next message once
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(chat);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(chat);
		AppRunner.idle(200);
		// The count before the new message; exactly one more afterwards means resuming did not
		// show it twice.
		int shown = messages.getAdapter().getCount();
		bea.send(ana, "messageSend", "Otra vez", "8");
		bea.next("messageConfirmReceive");
		AppRunner.idle(500);
		assertEquals(shown + 1, messages.getAdapter().getCount());

		// A message that came without its send date is kept, dated now
		Message undated = new Message(ana, Message.Type.chat);
		// The sender is Bea's code with the resource "/otherphone", and no send date is set.
		undated.setFrom(bea.code + "/otherphone");
		undated.setAccion("messageReceive");
		undated.setTipo("0");
		undated.setBody("Sin fecha");
		undated.setIdMessage("9");
		// XMPPService.INSTANCE serves as both context arguments; init with the messageReceive
		// action must come before execute.
		XMPPCommandManager receive = new XMPPCommandManager(XMPPService.INSTANCE, XMPPService.INSTANCE, undated);
		receive.init(CommandManager.ACTION.getEnum("messageReceive"));
		receive.execute();
		AppRunner.idle(500);
		// The undated message lands right after "Otra vez", at index shown + 1.
		assertEquals("Sin fecha", ((Mensaje) messages.getAdapter().getItem(shown + 1)).getMessage());
	}
}
