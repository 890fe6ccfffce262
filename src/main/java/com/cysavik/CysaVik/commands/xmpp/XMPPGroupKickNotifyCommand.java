/*
 * Processes a notice that members were removed from a group. It walks the member list, resolves
 * each other member to a contact, collects those flagged for kick, and notes whether the current
 * user was removed. For a known conversation it updates subject and admin, deletes the kicked
 * members' rows, notifies, marks the conversation if the user was removed, saves it and
 * broadcasts. For an unknown one it requests the group list and withholds the receipt.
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

public class XMPPGroupKickNotifyCommand extends XMPPDefaultActionGroupExitNotifyCommand {
	private int respuesta;
	
	public XMPPGroupKickNotifyCommand(Context context, Object... args) {
		super(context, args);
		this.respuesta = 0;
	}
	
	@Override
	public void execute() {
		DBManager dbManager = DBManager.getInstance();
		// The group JID comes from the sender address, shadowing the inherited codigoConv.
		String codigoConv = message.getFrom(); // codigoConv -> JID del grupo
		String asunto = message.getSubject();
		
		// Buscar los PacketExtension
		MembersExtension members = (MembersExtension)message.getExtension("members");
		boolean kickToMe = false;
		
		HashMap<String, Contacto> kickNames = new HashMap<String, Contacto>();
		
		for(MemberExtension member : members.getMembers()) {
			String codigoContacto = member.getJid();
			
			if(getApplication().getUser_2().getCodigo().equals(codigoContacto)) {
					// The current user counts as kicked when flagged, or when no local
					// conversation exists. That entry never goes into kickNames.
					if ( (! member.isKick()) && (getApplication().getConversacion(codigoConv) != null)) {
						continue;
					}
					else {
						kickToMe = true;
						continue;
					}
			}
			else {
				// Recuperar de HashMap
				Contacto c = getApplication().getContacto(codigoContacto);
				
				if(c == null) {
					if (!isWellFormedCode(codigoContacto)) {
						continue;
					}
					
					// Unlike in the invite notice, a contact built here is added neither to the
					// application map nor to the database. It only supplies names and ids for this
					// run.
					c = new Contacto(codigoContacto);
					int idContacto = Integer.parseInt(codigoContacto.split("#")[0]);
					c.setNombre(codigoContacto.split("#")[1].split("@")[0]);
					c.setTelefono(codigoContacto.split("#")[1].split("@")[0]);
					c.setIdContacto(idContacto);
					c.setEstadoApp("");
					c.setFechaConexion("");
				}
				
				if (member.isKick()) {
					kickNames.put(c.getCodigo(), c);
				}
			}
		}
		
		// Recuperar conversación
		Conversacion conversacion = getApplication().getConversacion(codigoConv);

		if (conversacion != null) {
			// The admin id is resolved as in the invite notice. A malformed owner code returns
			// with respuesta still 0, so the receipt is sent even though nothing was saved.
			String codigoAdmin = members.getOwner().getJid();
			Contacto admin = getApplication().getContacto(codigoAdmin);
			
			int idAdmin;
			
			if ( admin == null ) {
				if (!isWellFormedCode(codigoAdmin)) {
					return;
				}
				idAdmin  = Integer.parseInt(codigoAdmin.split("#")[0]);
			}
			else {
				idAdmin = admin.getId(); 
			}
			
			conversacion.setAsunto(asunto);
			conversacion.setAdminGrupo(idAdmin);
			
			// Each kicked member's row is deleted before notifying, so the stored membership
			// matches the notice.
			for (String key : kickNames.keySet()) {	
				if (key == null) {
					continue;
				}
				
				Contacto con = kickNames.get(key);
				
				// En cualquier caso, se borra el receptor actual del grupo, si éste existe en el grupo
				if (con != null) {
					dbManager.deleteChatUser(conversacion.getIdConv(), con.getIdContacto());
				}
				
				if(key.equals(getApplication().getUser_2().getCodigo())) {
					this.notify(NOTIFICATION.ME_KICK);
					continue;
				}
			
				// Mostrar notificación, en caso de ser info. de otros miembros del grupo
				this.notify(NOTIFICATION.USER_KICK, con.getNombre());
			}
			
			// Si se ha echado de la conversación al usuario, se cambia su estado a "baneado"
			if(kickToMe) {
				conversacion.setEstado("1");
			}
			
			// Actualizar conversación en base de datos y actualizar HashMap (almacén de conversaciones)
			dbManager.addPrivateChat(conversacion);
			// Adding the same conversation again refreshes the in-memory store after the database
			// write.
			getApplication().addConversacion(conversacion);
			
			Intent i = new Intent(IntentConstants.CHAT_UPDATED_RECEIVED);
			i.putExtra("codigo", conversacion.getCodigo());
			i.putExtra("msgId", conversacion.getIdUltimoMensajeRecibido());
				
			getApplication().sendBroadcast(i);
		}
		else {
			this.respuesta = -3;  // Se obtendrá la lista de miembros del grupo
			
			// The collected names are discarded. With respuesta at -3, postExecute sends no
			// receipt for this notice.
			kickNames.clear();
			
			XMPPCommandManager xmppCommandManager = new XMPPCommandManager(getApplication(), XMPPService.INSTANCE);
			xmppCommandManager.init(CommandManager.ACTION.ACTION_XMPP_GROUP_LIST);
			xmppCommandManager.execute();
			return;
		}		
	}
	
	@Override
	public Object postExecute() {
		if(this.respuesta == 0) {
			this.receipt();
		}
		
		return this.respuesta;
	}
	
	public void receipt() {
		this.xmppManager.sendReceipt(message, CommandManager.ACTION.ACTION_XMPP_GROUP_KICK_MEMBER_NOTIFY_RECEIPT);
	}
	
	/**
	 * Same rule as in the invite notice: a numeric prefix before the first '#' and something after
	 * it. For example, "3#555@h" passes, while "3" and "a#5@h" fail.
	 */
	private static boolean isWellFormedCode(String codigo) {
		if (codigo == null) {
			return false;
		}
		String[] parts = codigo.split("#");
		if (parts.length < 2 || parts[1].split("@").length == 0) {
			return false;
		}
		try {
			Integer.parseInt(parts[0]);
		}
		catch (NumberFormatException e) {
			return false;
		}
		return true;
	}
}
