package com.cysavik.CysaVik.commands.xmpp;

import android.content.Context;
import android.content.Intent;

import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.base.entity.Conversacion;
import com.cysavik.CysaVik.base.entity.Mensaje;
import com.cysavik.CysaVik.constants.IntentConstants;
import com.cysavik.CysaVik.service.DBManager;
import com.cysavik.CysaVik.xmpp.extension.FechaEnvioExtension;

/**
 * Handles the server's acknowledgement that a message sent by the local user reached it: the
 * message (matched by id) gets status "1" and, when the server gives one, its send date. A message
 * already marked "2" (delivered) keeps that status. Nothing is sent back.
 */
public class XMPPReceiveMessageReceiptCommand extends XMPPDefaultActionGroupExitNotifyCommand {

	public XMPPReceiveMessageReceiptCommand(Context context, Object... params) {
		super(context, params);
	}

	@Override
	public void execute() {
		Conversacion conv = getApplication().getConversacion(codigoConv);

		Mensaje m = null;
		if (conv != null) {
			m = conv.getMensaje(idMessage);
		}
		// The message may not be in the cached conversation, so the database is asked next. m can
		// still be null after both lookups.
		if (m == null) {
			m = DBManager.getInstance().getMensaje(idMessage);
		}

		String fecha = null;
		// The send date is read only when the server attached the FechaEnvio extension. Otherwise
		// null is passed as the date.
		if (message.getExtension(FechaEnvioExtension.getName()) != null) {
			fecha = getFechaMessage();
		}
		ChadApplication.INSTANCE.updateMensajeReadStatus(m, Mensaje.MESSAGE_SENT, fecha);
	}

	@Override
	public Object postExecute() {
		// The conversation code and message id let an open chat screen redraw only when that
		// message's row is visible.
		Intent i = new Intent(IntentConstants.CHAT_UPDATED_RECEIVED);
		i.putExtra("codigo", codigoConv);
		i.putExtra("msgId", idMessage);
		sendBroadcast(i);
		return true;
	}
}
