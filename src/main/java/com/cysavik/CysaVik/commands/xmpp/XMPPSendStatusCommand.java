package com.cysavik.CysaVik.commands.xmpp;

import android.content.Context;

import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.manager.ConnectorManager;
import com.cysavik.CysaVik.service.XMPPService;

import org.jivesoftware.smack.packet.Message;

/** Tells a contact about a passing state of the local user (typing, winning money); the contact
 * receives the action code itself and shows it for a while. No id or receipt is involved.
 * @params Object... params
 * 		   [0] XMPPService
 * 		   [1] String action code (messageEscribiendo, ganandoDinero, finGanandoDinero)
 * 		   [2] String contact code
 */
public class XMPPSendStatusCommand extends XMPPDefaultActionGroupExitNotifyCommand {

	private String accion;
	private String codigoContacto;
	private int respuesta;

	public XMPPSendStatusCommand(Context context, Object... params) {
		super(context);
		xmppManager = (XMPPService) params[0];
		accion = (String) params[1];
		codigoContacto = (String) params[2];
		// Starts at 0. Only a refused or throwing send changes it to -3.
		respuesta = 0;
	}

	@Override
	public void preExecute() {
	}

	@Override
	public void execute() {
		try {
			Message xmppMessage = new Message();
			// The action code itself is the stanza's action. No body is set.
			xmppMessage.setAccion(accion);
			xmppMessage.setFrom(getApplication().getUser_2().getCodigo());
			xmppMessage.setTo(codigoContacto);
			// A normal message would be dropped by the receiver, so it goes as chat.
			xmppMessage.setType(Message.Type.chat);
			// A fixed id of -1, because a status stanza is not a stored message.
			xmppMessage.setIdMessage("-1");
			if (!xmppManager.sendMessage(xmppMessage)) {
				respuesta = -3;
			}
		} catch (Exception e) {
			ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e, "XMPPSendStatusCommand execute()");
			respuesta = -3;
		}
	}

	@Override
	public Object postExecute() {
		return respuesta;
	}
}
