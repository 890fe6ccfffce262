/*
 * Handles a group message that carries a subject change. When the subject differs from the stored
 * one, it updates the conversation in memory and in the database, posts a notification that
 * depends on who made the change, and broadcasts a chat update. postExecute then acknowledges the
 * message with a subject-change receipt, whether or not execute changed anything.
 */
package com.cysavik.CysaVik.commands.xmpp;

import android.content.Context;
import android.content.Intent;

import com.cysavik.CysaVik.base.entity.Conversacion;
import com.cysavik.CysaVik.commands.base.CommandManager;
import com.cysavik.CysaVik.constants.IntentConstants;
import com.cysavik.CysaVik.service.DBManager;
import com.cysavik.CysaVik.xmpp.extension.EmisorExtension;

import java.util.Collection;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.packet.Nick;

public class XMPPGroupChangeSubjectReceiptCommand extends
		XMPPDefaultActionGroupExitNotifyCommand {
	
	public XMPPGroupChangeSubjectReceiptCommand(Context context,
			Object... args) {
		super(context, args);
	}
	
	@Override
	public void execute() {
		String newSubject = message.getSubject();
		Conversacion conv = getApplication().getConversacion(codigoConv);
		
		// Actualizar el asunto si es nuevo
		if (conv == null || newSubject == null || newSubject.equals(conv.getAsunto())) {
			return;
		}
		else {
			conv.setAsunto(newSubject);
			
			// Actualizar BD
			DBManager dbManager = DBManager.getInstance();
			dbManager.updateChat(conv);
			
			// Notificar
			String who = null, emisor = null;
			Collection<PacketExtension> ext = message.getExtensions();
			
			for (PacketExtension packetExtension : ext) {
				if (packetExtension instanceof Nick == true) {
					who = ((Nick)packetExtension).getName();
				}
				if (packetExtension instanceof EmisorExtension == true) {
					emisor = ((EmisorExtension)packetExtension).getValue();
				}
			}
				
			// If no EmisorExtension came with the message, emisor stays null and equals returns
			// false. The change is then reported as made by another user, with who also null if no
			// Nick extension was present.
			if (getApplication().getUser_2().getCodigo().equals(emisor)) {
				this.notify(NOTIFICATION.ME_SUBJECT);
			}
			else {
				this.notify(NOTIFICATION.USER_SUBJECT, who);
			}
			
			// Mensaje para actualizar la vista
			Intent i = new Intent(IntentConstants.CHAT_UPDATED_RECEIVED);
			i.putExtra("codigo", conv.getCodigo());
			i.putExtra("msgId", conv.getIdUltimoMensajeRecibido());
			// Among the commands here, only this one sets the subject extra, which marks the
			// broadcast as a subject change.
			i.putExtra("subject", true);
			getApplication().sendBroadcast(i);
		}
	}

	@Override
	public Object postExecute() {
		this.receipt();
		return true;
	}
	
	public void receipt() {
		this.xmppManager.sendReceipt(message, CommandManager.ACTION.ACTION_XMPP_GROUP_SUBJECT_CHANGE_NOTIFY_RECEIPT);
	}
}
