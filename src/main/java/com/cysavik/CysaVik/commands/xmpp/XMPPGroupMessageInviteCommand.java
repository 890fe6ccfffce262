/*
 * Sends the group invite for newly added members as a groupchat message from the current user to
 * the group's code. It carries the invite action, the given message id, the group subject and a
 * MembersExtension built from the user and the new contacts. Success leaves respuesta at 0, any
 * exception sets it to -3, and postExecute returns that value to the caller.
 */
package com.cysavik.CysaVik.commands.xmpp;

import android.content.Context;

import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.R;
import com.cysavik.CysaVik.base.entity.Contacto;
import com.cysavik.CysaVik.base.entity.Conversacion;
import com.cysavik.CysaVik.commands.base.CommandManager;
import com.cysavik.CysaVik.manager.ConnectorManager;
import com.cysavik.CysaVik.service.XMPPService;
import com.cysavik.CysaVik.xmpp.extension.MembersExtension;

import java.nio.channels.NotYetConnectedException;
import java.util.ArrayList;

import org.jivesoftware.smack.packet.Message;

/** Sends a group invite message with the new members.
 * @params Object... params
 * 		   [0] XMPPService
 * 		   [1] Grupo
 * 		   [2] Mensaje Id
 * 		   [3] Nuevos Contactos
 */
public class XMPPGroupMessageInviteCommand extends XMPPDefaultActionGroupExitNotifyCommand {
	
	final String TAG = "XMPPGroupMessageInviteCommand";
	private int respuesta;
	private Conversacion conv;
	private String mensajeInviteId;
	private ArrayList<Contacto> newUsers;


	public XMPPGroupMessageInviteCommand(Context context, Object... params) {
		// Only the context goes to the superclass; the service, group, message id and new contacts
		// are read from params here.
		super(context);
		xmppManager = (XMPPService) params[0];
		
		conv = (Conversacion) params[1];
		mensajeInviteId = (String) params[2];
		newUsers = (ArrayList<Contacto>) params[3];

		respuesta = 0;
	}

	@Override
	public void preExecute() {}
	
	@Override
	public void execute() {
		try{

			Message xmppMessage = new Message();
			
			xmppMessage.setAccion(CommandManager.ACTION.ACTION_XMPP_GROUP_INVITE.toString());
			xmppMessage.setFrom(getApplication().getUser_2().getCodigo());
			xmppMessage.setTo(conv.getCodigo());
			xmppMessage.setType(Message.Type.groupchat);
			xmppMessage.setIdMessage(mensajeInviteId);
			xmppMessage.setSubject(conv.getAsunto());
						
			//Enviamos las extenciones
			MembersExtension members = new MembersExtension(getApplication().getUser_2(), newUsers);

			xmppMessage.addExtension(members);

			xmppManager.sendMessage(xmppMessage);
			
		} catch(NotYetConnectedException e){
			
			// When not connected, the -3 result is set but no report is sent.
			android.os.Message result = new android.os.Message();
			result.arg1 = -1;
			result.obj = context.getString(R.string.no_available_connection);
			respuesta = -3;
			
		}catch (Exception e) {
			// Other failures are also reported to ConnectorManager, labelled with this class and
			// method.
			ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e, "XMPPGroupMessageInviteCommand" + "execute()");
			respuesta = -3;
		}
	}

	@Override
	public Object postExecute() {	
		return respuesta;
	}
}
