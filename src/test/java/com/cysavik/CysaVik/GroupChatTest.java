/*
 * Checks group messaging in both directions, using the three-user setup and group creation from
 * Groups. A text Ana sends from the group's chat screen must reach Bea and Carlos from the group's
 * code, with the emisor extension naming Ana. A text Bea sends to the group must reach Carlos, be
 * confirmed to Bea under its own stanza id and appear in Ana's chat.
 */
package com.cysavik.CysaVik;

import static org.junit.Assert.*;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;

import android.app.Activity;
import android.widget.TextView;

import com.cysavik.CysaVik.xmpp.extension.EmisorExtension;

/** Job: a message to the group reaches every other member. */
public class GroupChatTest extends Groups {

	@Test
	public void groupChat() throws Exception {
		// Suffix "02" gives this test's users phone numbers of their own.
		threeUsers("02");
		String code = create(newGroup("Amigos", "Bea", "Carlos"));
		AppRunner.idle(500);
		assertTrue(AppRunner.click(main.getWindow().getDecorView(), "Amigos"));
		Activity chat = AppRunner.follow(AppRunner.nextStarted());
		((TextView) chat.findViewById(R.id.edit_text_send)).setText("Hola grupo");
		chat.findViewById(R.id.send_button).performClick();
		String ana = ChadApplication.INSTANCE.getUser_2().getCodigo();
		for (OtherPhone other : new OtherPhone[] { bea, carlos }) {
			Message m = other.next("messageReceive");
			assertEquals("Hola grupo", m.getBody());
			// From is the group and not Ana, so the sender is read from the emisor extension
			// instead.
			assertEquals(code, m.getFrom());
			assertEquals(ana, ((EmisorExtension) m.getExtension("emisor")).getValue());
		}

		Message m = toGroup(code, "messageSend", "9");
		m.setTipo("0");
		m.setBody("Hola a todos");
		bea.send(m);
		assertEquals("Hola a todos", carlos.next("messageReceive").getBody());
		assertEquals("9", bea.next("messageConfirmReceive").getPacketID());
		AppRunner.idle(500);
		assertTrue(AppRunner.visibleTexts(chat), AppRunner.visibleTexts(chat).contains("Hola a todos"));
	}
}
