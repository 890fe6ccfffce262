/*
 * Processes a delivery confirmation for a message this user sent. execute finds the message in the
 * in-memory conversation or, failing that, in the database, and sets its status to "2" through the
 * application. postExecute then acknowledges the confirmation and broadcasts CHAT_UPDATED_RECEIVED
 * so open chat screens refresh. It relies on the inherited codigoConv and idMessage.
 */
package com.cysavik.CysaVik.commands.xmpp;

import android.content.Context;
import android.content.Intent;

import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.base.entity.Conversacion;
import com.cysavik.CysaVik.base.entity.Mensaje;
import com.cysavik.CysaVik.commands.base.CommandManager;
import com.cysavik.CysaVik.constants.IntentConstants;
import com.cysavik.CysaVik.service.DBManager;

public class XMPPReceiveMessageConfirmReceiveCommand extends XMPPDefaultActionGroupExitNotifyCommand {
	
	public XMPPReceiveMessageConfirmReceiveCommand(Context context, Object ... params) {
		super(context, params);
	}

	@Override
	public void execute() {
		DBManager con = DBManager.getInstance();
		Conversacion conv = getApplication().getConversacion(codigoConv);
		
		Mensaje m = null;
		
		if (conv != null) {
			// The in-memory lookup comes first so the object held by the open conversation is the
			// one updated; the database is used only when that finds nothing.
			m = conv.getMensaje(idMessage);
		}
		
		if (m == null) {
			
			m = con.getMensaje(idMessage);
		} 
		ChadApplication.INSTANCE.updateMensajeReadStatus(m, "2", null);
	} 

	@Override
	public Object postExecute() {
		
		receipt(); 
		
		Intent i = new Intent(IntentConstants.CHAT_UPDATED_RECEIVED);
		i.putExtra("codigo", codigoConv);
		// parseInt throws if the packet id is not numeric.
		i.putExtra("msgId",Integer.parseInt(message.getIdMessage()));
		sendBroadcast(i);
		return true;
	}	
	
	public void receipt() {
        // Answers with the confirm-receive-receipt action, distinct from the confirm-receive
        // action sent for new messages.
        xmppManager.sendReceipt(message, CommandManager.ACTION.ACTION_XMPP_MESSAGE_CONFIRM_RECEIVE_RECEIPT);
  }
}
