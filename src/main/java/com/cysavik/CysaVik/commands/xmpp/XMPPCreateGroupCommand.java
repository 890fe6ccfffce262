/*
 * Sends a groupchat message that creates the group described by a Conversacion, with the sender
 * and member list attached as a MembersExtension. The constructor takes the XMPPService and the
 * conversation as params[0] and params[1]. postExecute returns 0 on success and -3 when sending
 * fails.
 */
package com.cysavik.CysaVik.commands.xmpp;

import android.content.Context;

import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.R;
import com.cysavik.CysaVik.base.entity.Conversacion;
import com.cysavik.CysaVik.commands.base.CommandManager;
import com.cysavik.CysaVik.manager.ConnectorManager;
import com.cysavik.CysaVik.service.XMPPService;
import com.cysavik.CysaVik.xmpp.extension.MembersExtension;

import java.nio.channels.NotYetConnectedException;

import org.jivesoftware.smack.packet.Message;

public class XMPPCreateGroupCommand extends XMPPDefaultActionGroupExitNotifyCommand{
	final String TAG="XMPPCreateGroupCommand";
	private Conversacion conv;
	/**
	 * Result code: stays 0 unless execute catches an exception, in which case it becomes -3.
	 */
	private int respuesta;
	
	public XMPPCreateGroupCommand(Context context, Object... params) {
		super(context);
		xmppManager = (XMPPService)params[0];
		conv   = (Conversacion) params[1];
		respuesta = 0;
	}

	@Override
	public void preExecute() {
	}

	@Override
	public void execute() {
		try{
			Message xmppMessage = new Message();
			xmppMessage.setAccion(CommandManager.ACTION.ACTION_XMPP_GROUP_CREATE.toString());
			xmppMessage.setFrom(getApplication().getUser_2().getCodigo());
			xmppMessage.setTo(conv.getCodigo());
			xmppMessage.setType(Message.Type.groupchat);
			// The outgoing id is the conversation's last received message id, turned into a
			// string.
			xmppMessage.setIdMessage( Integer.toString(conv.getIdUltimoMensajeRecibido())  );
			xmppMessage.setSubject( conv.getAsunto() );
			// The extension carries the current user and the conversation's member contacts.
			MembersExtension members = new MembersExtension( getApplication().getUser_2() , conv.getContactosMem() );
			xmppMessage.addExtension(members);
			xmppManager.sendMessage(xmppMessage);
		}
		catch(NotYetConnectedException e){
			android.os.Message result = new android.os.Message();
			result.arg1 = -1;
			result.obj = context.getString(R.string.no_available_connection);
			respuesta=-3;
		} catch (Exception e) {
			ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e, "XMPPCreateGroupCommandexecute()");
			respuesta=-3;
		}
	}

	@Override
	public Object postExecute() {
		return respuesta;
	}

}
