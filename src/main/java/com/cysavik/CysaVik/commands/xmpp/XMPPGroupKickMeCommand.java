/*
 * Handles the notice that the current user was removed from a group. If the conversation is known,
 * it notifies, sets its state to "1", saves it and broadcasts a chat update. Only then does
 * postExecute send the receipt.
 */
package com.cysavik.CysaVik.commands.xmpp;

import android.content.Context;
import android.content.Intent;

import com.cysavik.CysaVik.base.entity.Conversacion;
import com.cysavik.CysaVik.commands.base.CommandManager;
import com.cysavik.CysaVik.constants.IntentConstants;
import com.cysavik.CysaVik.service.DBManager;
import com.cysavik.CysaVik.service.XMPPService;

public class XMPPGroupKickMeCommand extends XMPPDefaultActionGroupExitNotifyCommand {
	final String TAG = "XMPPGroupKickMeCommand";
	private int respuesta;
	
	public XMPPGroupKickMeCommand(Context context, Object... args) {
		super(context, args);
		// The first argument must be an XMPPService, or this cast throws.
		this.xmppManager = (XMPPService) args[0];
		// -3 stays when the conversation is unknown, so postExecute returns -3 and sends no
		// receipt.
		this.respuesta = -3;
	}

	@Override
	public void execute() {
		Conversacion conv = getApplication().getConversacion(codigoConv);
		
		if (conv != null) {
			this.notify(NOTIFICATION.ME_KICK);
			// Actualizar conversación en memoria y base de datos
			conv.setEstado("1");
			DBManager.getInstance().updateChat(conv);
			
			Intent i = new Intent(IntentConstants.CHAT_UPDATED_RECEIVED);
			i.putExtra("codigo", conv.getCodigo());	// Usar codigo de conversación
			i.putExtra("msgId", conv.getIdUltimoMensajeRecibido());
			
			getApplication().sendBroadcast(i); 
			
			this.respuesta = 0;
		}
	}
	
	@Override
	public Object postExecute() {
		if (this.respuesta == 0) {
			this.receipt();
		}
		
		return this.respuesta;
	}
	
	public void receipt() {
		this.xmppManager.sendReceipt(message, CommandManager.ACTION.ACTION_XMPP_GROUP_KICK_MEMBER_ME_RECEIPT);
	}
}
