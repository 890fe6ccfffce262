package com.cysavik.CysaVik.commands.xmpp;

import android.content.Context;

import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.base.entity.Conversacion;
import com.cysavik.CysaVik.base.entity.Mensaje;
import com.cysavik.CysaVik.commands.base.CommandManager;
import com.cysavik.CysaVik.manager.ConnectorManager;
import com.cysavik.CysaVik.service.DBManager;
import com.cysavik.CysaVik.service.XMPPService;
import com.cysavik.CysaVik.xmpp.extension.ElementExtension;

import org.jivesoftware.smack.packet.Message;

/** Sends a chat or group message stored locally; the server acknowledges it with
 * messageReceiveReceipt and delivers it to the recipient as messageReceive.
 * @params Object... params
 * 		   [0] XMPPService
 * 		   [1] Mensaje
 * 		   [2] Boolean (optional) true when XMPPConnectedCommand resends a pending message; the
 * 		       stanza is the same either way.
 * The message keeps its local status ("0" or "-2") until the server's receipt, so one that could
 * not be sent is resent by XMPPConnectedCommand once connected.
 */
public class XMPPSendMessageCommand extends XMPPDefaultActionGroupExitNotifyCommand {

	private Mensaje mensaje;
	private int respuesta;

	public XMPPSendMessageCommand(Context context, Object... params) {
		// Only the context goes to the superclass. The parameters are unpacked here.
		super(context);
		xmppManager = (XMPPService) params[0];
		mensaje = (Mensaje) params[1];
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
			xmppMessage.setAccion(CommandManager.ACTION.ACTION_XMPP_MESSAGE_SEND.toString());
			xmppMessage.setFrom(getApplication().getUser_2().getCodigo());
			xmppMessage.setTo(mensaje.getUsuarioDestino());
			// The type follows the stored conversation: groupchat for a group, and chat otherwise,
			// including when no conversation is found.
			xmppMessage.setType(isGrupo() ? Message.Type.groupchat : Message.Type.chat);
			// The local message id travels as a decimal string.
			xmppMessage.setIdMessage(Integer.toString(mensaje.getIdMessage()));
			xmppMessage.setTipo(mensaje.getTipo());
			xmppMessage.setBody(mensaje.getMessage());
			// Hashes are added only when present, so a plain text message carries no md5 elements.
			addElement(xmppMessage, "md5File", mensaje.getMd5File());
			addElement(xmppMessage, "md5Thumb", mensaje.getMd5Thumb());

			// A refused send only sets the result. The message's local status is not touched here.
			if (!xmppManager.sendMessage(xmppMessage)) {
				respuesta = -3;
			}
		} catch (Exception e) {
			ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e, "XMPPSendMessageCommand execute()");
			respuesta = -3;
		}
	}

	@Override
	public Object postExecute() {
		// 0 when handed to the connection, -3 otherwise.
		return respuesta;
	}

	private boolean isGrupo() {
		// The cache is looked up by the destination code first, then the database by conversation
		// id.
		Conversacion conv = getApplication().getConversacion(mensaje.getUsuarioDestino());
		if (conv == null) {
			conv = DBManager.getInstance().readChatById(mensaje.getIdConv());
		}
		return conv != null && conv.isTipo(Conversacion.TIPO.GRUPO);
	}

	private void addElement(Message xmppMessage, String tag, String value) {
		// Null or empty values add no element.
		if (value != null && value.length() > 0) {
			ElementExtension element = new ElementExtension(tag);
			element.setValue(value);
			xmppMessage.addExtension(element);
		}
	}
}
