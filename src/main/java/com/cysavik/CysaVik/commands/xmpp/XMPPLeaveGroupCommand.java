/*
 * Sends a leave request for a group: a groupchat message from the current user to the group's code
 * with the leave action, the given message id and the subject, and no member list. postExecute
 * returns 0 when the send did not throw and -3 otherwise.
 */
package com.cysavik.CysaVik.commands.xmpp;

import android.content.Context;

import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.R;
import com.cysavik.CysaVik.base.entity.Conversacion;
import com.cysavik.CysaVik.commands.base.CommandManager;
import com.cysavik.CysaVik.manager.ConnectorManager;
import com.cysavik.CysaVik.service.XMPPService;

import java.nio.channels.NotYetConnectedException;

import org.jivesoftware.smack.packet.Message;

/** Sends a group leave message.
 * @params Object... params
 * 		   [0] XMPPService
 * 		   [1] Grupo
 * 		   [2] Mensaje Id
 */
public class XMPPLeaveGroupCommand extends XMPPDefaultActionGroupExitNotifyCommand {
	
	final String TAG = "XMPPLeaveGroupCommand";
	private int respuesta;
	private Conversacion conv;
	private String mensajeLeaveId;


	public XMPPLeaveGroupCommand(Context context, Object... params) {
		// params[0] to params[2] are read here rather than passed to the superclass constructor.
		super(context);
		xmppManager = (XMPPService) params[0];
		
		conv = (Conversacion) params[1];
		mensajeLeaveId = (String) params[2];

		respuesta = 0;
	}

	@Override
	public void preExecute() {}
	
	@Override
	public void execute() {
		try{

			Message xmppMessage = new Message();
			
			xmppMessage.setAccion(CommandManager.ACTION.ACTION_XMPP_GROUP_LEAVE.toString());
			xmppMessage.setFrom(getApplication().getUser_2().getCodigo());
			xmppMessage.setTo(conv.getCodigo());
			xmppMessage.setType(Message.Type.groupchat);
			xmppMessage.setIdMessage(mensajeLeaveId);
			xmppMessage.setSubject(conv.getAsunto());

			xmppManager.sendMessage(xmppMessage);
			
		} catch(NotYetConnectedException e){
			
			// Lost connection gives -3 without a report; other exceptions give -3 and are reported
			// to ConnectorManager.
			android.os.Message result = new android.os.Message();
			result.arg1 = -1;
			result.obj = context.getString(R.string.no_available_connection);
			respuesta = -3;
			
		}catch (Exception e) {
			ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e, "XMPPLeaveGroupCommand" + "execute()");
			respuesta = -3;
		}
	}

	@Override
	public Object postExecute() {	
		return respuesta;
	}
}
