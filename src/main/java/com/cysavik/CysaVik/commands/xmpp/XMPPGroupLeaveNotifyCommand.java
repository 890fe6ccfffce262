/*
 * Processes an incoming notice that members have left a group chat. The conversation is looked up
 * by the sender address. For a known group, the leaving members other than the current user are
 * gathered; then the admin and subject are refreshed, their membership rows deleted, notifications
 * raised, the conversation saved and a chat-updated broadcast sent. For an unknown group, a group
 * list request is issued instead and respuesta becomes -3, which postExecute uses to withhold the
 * delivery receipt.
 */
package com.cysavik.CysaVik.commands.xmpp;

import android.content.Context;
import android.content.Intent;

import com.cysavik.CysaVik.base.entity.Contacto;
import com.cysavik.CysaVik.base.entity.Conversacion;
import com.cysavik.CysaVik.commands.XMPPCommandManager;
import com.cysavik.CysaVik.commands.base.CommandManager;
import com.cysavik.CysaVik.constants.IntentConstants;
import com.cysavik.CysaVik.service.DBManager;
import com.cysavik.CysaVik.service.XMPPService;
import com.cysavik.CysaVik.xmpp.extension.MemberExtension;
import com.cysavik.CysaVik.xmpp.extension.MembersExtension;

import java.util.HashMap;

public class XMPPGroupLeaveNotifyCommand extends XMPPDefaultActionGroupExitNotifyCommand {

	private int respuesta = 0;
	
	public XMPPGroupLeaveNotifyCommand(Context context, Object... params) {
		super(context, params);
	}

	@Override
	public void execute() {
		DBManager dbManager = DBManager.getInstance();

		String codigoConv = message.getFrom();

		Conversacion conversacion = getApplication().getConversacion(codigoConv);
		if(conversacion != null)
		{
			String asunto = message.getSubject();
			
			MembersExtension members = (MembersExtension)message.getExtension("members");

			String codigoContacto;
			// Keyed by contact code, so a member listed twice is recorded once.
			HashMap<String, Contacto> leaveNames = new HashMap<String, Contacto>();
			for (MemberExtension member : members.getMembers()) {
				codigoContacto = member.getJid();
				if (member.isLeave() && codigoContacto != null
						&& !codigoContacto.equals(getApplication().getUser_2().getCodigo())) {
					Contacto c = getApplication().getContacto(codigoContacto);
					// Unknown contacts are built from the jid itself: for "12#555@host" the id is
					// 12 and both name and phone are "555". Jids failing isMemberJid are skipped,
					// so the parsing below has the parts it needs.
					if (c == null) {
						if (!isMemberJid(codigoContacto)) {
							continue;
						}
						c = new Contacto(codigoContacto);
						int idContacto = Integer.parseInt(codigoContacto.split("#")[0]);
						c.setNombre(codigoContacto.split("#")[1].split("@")[0]);
						c.setTelefono(codigoContacto.split("#")[1].split("@")[0]);
						c.setIdContacto(idContacto);
						c.setEstadoApp("");
						c.setFechaConexion("");
					} 
					leaveNames.put(c.getCodigo(), c);
				}
			}

			if(leaveNames.size() > 0)
			{
				String codigoAdmin = members.getOwner().getJid();
				if(codigoAdmin != null)
				{
					Contacto admin = getApplication().getContacto(codigoAdmin);
					// The owner's id comes from the known contact when there is one, otherwise
					// from the numeric prefix of the jid before '#'.
					if(admin != null || isMemberJid(codigoAdmin))
					{
						int idAdmin;
						
						if(admin == null){
							idAdmin = Integer.parseInt(codigoAdmin.split("#")[0]);
						}else{
							idAdmin = admin.getId();
						}
						
						conversacion.setAdminGrupo(idAdmin);
					}
				}

				if (asunto != null) {
					conversacion.setAsunto(asunto);
				} 

				for(String key: leaveNames.keySet())
				{
					if(key != null)
					{
						Contacto con = leaveNames.get(key);

						if(con != null)
							dbManager.deleteChatUser(conversacion.getIdConv(), con.getIdContacto());
						
						if(key.equals(getApplication().getUser_2().getCodigo()))
						{
							notify(NOTIFICATION.ME_LEAVE);
						}
						else
						{
							notify(NOTIFICATION.USER_LEAVE, con.getNombre());
						}	
					}
				}
				// The conversation, now carrying the new admin and subject, is passed to
				// addPrivateChat before the broadcast goes out.
				dbManager.addPrivateChat(conversacion);

				Intent i = new Intent(IntentConstants.CHAT_UPDATED_RECEIVED);
				i.putExtra("codigo", conversacion.getCodigo());
				i.putExtra("msgId", conversacion.getIdUltimoMensajeRecibido());
				getApplication().sendBroadcast(i);
			}
		}
		else
		{
			respuesta = -3;
			//hacer un list de grupos
			XMPPCommandManager xmppCommandManager = new XMPPCommandManager(
					getApplication(), XMPPService.INSTANCE);
			xmppCommandManager.init(CommandManager.ACTION.ACTION_XMPP_GROUP_LIST);
			xmppCommandManager.execute();
		}
	}

	@Override
	public Object postExecute() {
		// The receipt is sent only when the group was known; a -3 result leaves the message
		// unacknowledged.
		if(respuesta == 0)
			receipt();
		return respuesta;
	}

	public void receipt() {
		xmppManager.sendReceipt(message,
				CommandManager.ACTION.ACTION_XMPP_GROUP_LEAVE_NOTIFY_RECEIPT);
	}

	/**
	 * True when the jid has a part after its first '#' and the part before it parses as an int:
	 * "12#555@host" passes, while "abc#555" and "12" fail.
	 */
	private static boolean isMemberJid(String jid) {
		if (jid == null) {
			return false;
		}
		String[] parts = jid.split("#");
		if (parts.length < 2 || parts[1].split("@").length == 0) {
			return false;
		}
		try {
			Integer.parseInt(parts[0]);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
