/*
 * Handles the receipt for a group invitation. If the group screen's handler is set, it tells that
 * screen the invite went through for codigoConv. If that conversation is known locally, it also
 * broadcasts a chat update.
 */
package com.cysavik.CysaVik.commands.xmpp;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.cysavik.CysaVik.base.entity.Conversacion;
import com.cysavik.CysaVik.commands.base.CommandManager;
import com.cysavik.CysaVik.constants.IntentConstants;
import com.cysavik.CysaVik.fragment.GroupFragment;

public class XMPPGroupInviteReceiptCommand extends
		XMPPDefaultActionGroupExitNotifyCommand {
	public XMPPGroupInviteReceiptCommand(Context context, Object... args) {
		super(context, args);		
	}
	
	@Override
	public void execute() {
		// Avisar al fragmento de grupos, si está activo
		if (GroupFragment.handler != null) {
			// Uses the same action and payload as the message XMPPGroupInviteNotifyCommand posts
			// to the group screen.
			XMPPResponse response = new XMPPResponse(CommandManager.ACTION.ACTION_XMPP_GROUP_INVITE_RECEIPT, codigoConv);
			Message result = new Message();
			result.arg1 = 0;
			result.obj = response;
			GroupFragment.handler.sendMessageAtFrontOfQueue(result);
		}
		
		Conversacion conversacion = getApplication().getConversacion(codigoConv);
		
		// An unknown conversation gets no broadcast, since it has no last message id to send.
		if (conversacion != null) {
			Intent i = new Intent(IntentConstants.CHAT_UPDATED_RECEIVED);
			i.putExtra("codigo", codigoConv);
			i.putExtra("msgId", conversacion.getIdUltimoMensajeRecibido());
			
			getApplication().sendBroadcast(i); // send order to other activities (update chat view for example)
		}
	}
}
