/*
 * Sends a groupchat message that sets a new subject on a group. params[0] is the XMPPService,
 * params[1] the conversation, params[2] the new subject and params[3] the message id. postExecute
 * returns 0 when the send raises nothing and -3 otherwise.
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

public class XMPPGroupChangeSubjectCommand extends XMPPDefaultActionGroupExitNotifyCommand{
	final String TAG="XMPPLeaveGroupCommand";
	private Conversacion conv;
	private int respuesta;
	private String newSubject;
	private String mensajeSubjectId;
	
	public XMPPGroupChangeSubjectCommand(Context context, Object... params) {
		super(context);
		xmppManager = (XMPPService)params[0];
		conv   = (Conversacion) params[1];
		newSubject = (String)params[2];
		mensajeSubjectId = (String)params[3];
		respuesta = 0;
	}

	@Override
	public void preExecute() {
	}

	@Override
	public void execute() {
		try{
			Message xmppMessage = new Message();
			xmppMessage.setAccion(CommandManager.ACTION.ACTION_XMPP_GROUP_SUBJECT_CHANGE.toString());
			xmppMessage.setFrom(getApplication().getUser_2().getCodigo());
			xmppMessage.setTo(conv.getCodigo());
			xmppMessage.setType(Message.Type.groupchat);
			xmppMessage.setIdMessage( mensajeSubjectId );
			// The subject field carries the new text; the local conversation is not changed here.
			xmppMessage.setSubject( newSubject );
			
			xmppManager.sendMessage(xmppMessage);
		}
		catch(NotYetConnectedException e){
			android.os.Message result = new android.os.Message();
			result.arg1 = -1;
			result.obj = context.getString(R.string.no_available_connection);
			respuesta=-3;
		} catch (Exception e) {
			ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e, "XMPPLeaveGroupCommandexecute()");
			respuesta=-3;
		}
	}

	@Override
	public Object postExecute() {
		return respuesta;
	}
}
