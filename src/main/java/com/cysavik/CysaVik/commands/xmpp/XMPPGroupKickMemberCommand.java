/*
 * Sends a request to remove one member from a group. execute builds a groupchat message addressed
 * to the group JID and tagged with the kick action. It carries a members extension with the
 * current user as owner and a single contact flagged for kick. postExecute returns 0 when the send
 * raised nothing, and -3 when any exception occurred.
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

public class XMPPGroupKickMemberCommand extends XMPPDefaultActionGroupExitNotifyCommand {
	final String TAG = "XMPPGroupKickMemberCommand";
	private Conversacion conv;
	private String memberToKick;
	private int respuesta;
	
	public XMPPGroupKickMemberCommand(Context context, Object... args) {
		super(context);
		// Argument order: args[0] is the XMPPService, args[1] the Conversacion, args[2] the member
		// JID. Wrong types throw ClassCastException here.
		this.xmppManager = (XMPPService) args[0];
		this.conv = (Conversacion) args[1];
		this.memberToKick = (String) args[2];
		this.respuesta = 0;
	}
	
	@Override
	public void preExecute() {
		
	}
	
	@Override
	public void execute() {
		try {
			Message xmppMessage = new Message();
			xmppMessage.setAccion(CommandManager.ACTION.ACTION_XMPP_GROUP_KICK_MEMBER.toString());
			xmppMessage.setFrom(this.getApplication().getUser_2().getCodigo());
			xmppMessage.setTo(this.conv.getCodigo());
			xmppMessage.setType(Message.Type.groupchat);
			// The message id is the last received message id as text; for example, 42 becomes
			// "42".
			xmppMessage.setIdMessage(Integer.toString(this.conv.getIdUltimoMensajeRecibido()));
			xmppMessage.setSubject(this.conv.getAsunto());
			
			Contacto contacto;
			// Only the JID and the kick flag are set. This contact only carries the member inside
			// the extension and is not stored.
			contacto = new Contacto();
			contacto.setJid(this.memberToKick);
			contacto.setKick(true);
			
			//Members
			ArrayList<Contacto> users = new ArrayList<Contacto>();
			users.add(contacto);
			
			MembersExtension members = new MembersExtension(this.getApplication().getUser_2(), users);
			xmppMessage.addExtension(members);
			
			this.xmppManager.sendMessage(xmppMessage);
		}
		catch(NotYetConnectedException e) {
			android.os.Message result = new android.os.Message();
			result.arg1 = -1;
			result.obj = context.getString(R.string.no_available_connection);
			// A missing connection gives -3, the same as any other failure.
			this.respuesta = -3;
		}
		catch (Exception e) {
			ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e, "XMPPGroupKickMemberCommand" + "execute()");
			// Any other exception is reported through ConnectorManager before -3 is returned.
			this.respuesta = -3;
		}
	}
	
	@Override
	public Object postExecute() {
		return this.respuesta;
	}
}
