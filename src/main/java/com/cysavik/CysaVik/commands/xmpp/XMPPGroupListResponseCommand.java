/*
 * Turns the server's answer to a group list request into local group conversations. Groups from
 * every GroupsExtension on the message are merged. Each one whose code is not yet a known
 * conversation is created through createConversacion, with its members added as contacts where
 * needed; a join notification is raised and its avatar file name queued. After the loop the
 * avatars are downloaded one by one, and postExecute broadcasts a chat-updated intent with no
 * extras.
 */
package com.cysavik.CysaVik.commands.xmpp;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cysavik.CysaVik.base.entity.ChatUser;
import com.cysavik.CysaVik.base.entity.Contacto;
import com.cysavik.CysaVik.base.entity.Conversacion;
import com.cysavik.CysaVik.base.entity.Usuario;
import com.cysavik.CysaVik.commands.WSCommandManager;
import com.cysavik.CysaVik.commands.base.CommandManager;
import com.cysavik.CysaVik.constants.IntentConstants;
import com.cysavik.CysaVik.service.DBManager;
import com.cysavik.CysaVik.xmpp.extension.GroupExtension;
import com.cysavik.CysaVik.xmpp.extension.GroupsExtension;
import com.cysavik.CysaVik.xmpp.extension.MemberExtension;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;

public class XMPPGroupListResponseCommand extends XMPPDefaultActionGroupExitNotifyCommand {

	public XMPPGroupListResponseCommand(Context context, Object... params) {
		super(context, params);
	}

	@Override
	public void execute() {
		DBManager dbManager = DBManager.getInstance();
		Usuario usuario = getApplication().getUser_2();
		
		List<GroupExtension> groups = new ArrayList<GroupExtension>();
		Collection<PacketExtension> extensions = message.getExtensions();
		for(PacketExtension packetExtension: extensions) {
			if (packetExtension instanceof GroupsExtension) {
				groups.addAll(((GroupsExtension)packetExtension).getGroups());
			}
		}
		ArrayList<String> avatarNames = new ArrayList<String>();
		String codigoConv;
		for (GroupExtension group : groups) {
			// Codes are normalised to end with the group domain, so the lookup below matches
			// conversations stored under the full address.
			if (group.getCode().endsWith("@groups.messaging.example")) {
				codigoConv = group.getCode();
			} else {
				codigoConv = group.getCode() + "@groups.messaging.example";
			}
			
			if(getApplication().getConversacion(codigoConv) == null)
			{
				String asunto = group.getSubject();
				// The owner defaults to the current user and is replaced by the id prefix of any
				// member flagged as owner with a well-formed jid; if several are flagged, the last
				// one wins.
				int owner = usuario.getId();
				ArrayList<ChatUser> contactos = new ArrayList<ChatUser>();
				for (MemberExtension member : group.getMembers()) {
					if (member.isOwner() && isMemberJid(member.getJid())) {
						owner = Integer.parseInt(member.getJid().split("#")[0]);
					}

					String codigoContacto = member.getJid();
					if (!getApplication().getUser_2().getCodigo().equals(codigoContacto)) {
					
						Contacto c = getApplication().getContacto(codigoContacto); 
						// Unknown members with a well-formed jid become new contacts, stored both
						// in the application cache and in the database; malformed ones are
						// dropped.
						if (c == null) {
							if (!isMemberJid(member.getJid())) {
								continue;
							}
							c = new Contacto(member.getJid());
							int idContacto = Integer.parseInt(member.getJid().split("#")[0]);
							c.setNombre(member.getJid().split("#")[1].split("@")[0]);
							c.setTelefono(member.getJid().split("#")[1].split("@")[0]);
							c.setIdContacto(idContacto);
							c.setEstadoApp("");
							c.setFechaConexion("");
							
							getApplication().addContact(c);
							dbManager.addContact(c);
						} 
						contactos.add(c);
					}
				}
				Conversacion conversacion = createConversacion(contactos, Conversacion.TIPO.GRUPO, asunto, owner, codigoConv);
				if(conversacion != null){
					try{
						// The inherited codigoConv is pointed at the new group before notify is
						// called.
						this.codigoConv = conversacion.getCodigo();
						notify(NOTIFICATION.ME_JOIN, null, false, false,true);
						avatarNames.add(codigoConv.split("@")[0].replace("#", "_") + ".jpg");
			
					}catch (Exception e) {
						Log.i("CysaVik", "Cannot notificate already joined group");
					}
				}
			}
		}
		for(String groupAvatar: avatarNames)
		{
			// Download the avatar of each newly added group
			WSCommandManager wsCommandManager = new WSCommandManager(context, "1", groupAvatar, true, false, false, -1);
			wsCommandManager.init(CommandManager.ACTION.ACTION_WS_DOWNLOAD_FILE);
			wsCommandManager.execute();
		}
	}

	@Override
	public Object postExecute() {
		
		Intent i = new Intent(IntentConstants.CHAT_UPDATED_RECEIVED);
		getApplication().sendBroadcast(i);
		
		return true;
	}

	/**
	 * Builds, saves and caches a conversation. Only Contacto entries are kept: those with an id
	 * above 0 are added directly, others only when the application already knows their jid, and
	 * the current user is left out in both cases. Returns null if addPrivateChat returns null, and
	 * then nothing is cached.
	 */
	public Conversacion createConversacion(Collection<? extends MemberExtension> contactos, Conversacion.TIPO tipo,
			String asunto, int adminGrupo, String codigoConv) {
		Conversacion conv = new Conversacion();
		conv.setEstado("0");
		
		DBManager dbManager = DBManager.getInstance();
		Usuario user = getApplication().getUser_2();
		
		for (MemberExtension c : contactos) {
			if (c instanceof Contacto) {
				Contacto tmpContacto = (Contacto) c;

				if (tmpContacto.getId() > 0) {
					if (!tmpContacto.getJid().equals(user.getCodigo())) {
						conv.addContacto(tmpContacto);
					}
				} else {
					String jid = tmpContacto.getJid();
					Contacto tmpContactoConocido = getApplication().getContacto(jid);
					if(tmpContactoConocido != null){
						if (!tmpContacto.getJid().equals(user.getCodigo())) {
							conv.addContacto(tmpContacto);
						}
					}
				}
			}
		}
		switch (tipo) {
		case GRUPO:
			boolean needsCodigoConv = false;
			if (codigoConv == null) {
				codigoConv = "-" + adminGrupo;
				needsCodigoConv = true;
			}
			conv.setCodigo(codigoConv);
			conv.setAsunto(asunto);
			conv.setAdminGrupo(adminGrupo);
			conv.setTipo(Conversacion.TIPO.GRUPO);

			conv = dbManager.addPrivateChat(conv);

			if (needsCodigoConv && conv != null) {
				StringBuilder newCodigoConv = new StringBuilder(); 
				newCodigoConv.append(user.getId()).append("#");
				newCodigoConv.append(user.getSequentialId()).append("#");
				newCodigoConv.append(conv.getIdConv());
				newCodigoConv.append("@groups.messaging.example");
				codigoConv = newCodigoConv.toString();
				conv.setCodigo(codigoConv);
			}
			break;
		default:
			conv.setCodigo(codigoConv);
			conv = dbManager.addPrivateChat(conv);
			break;
		}

		if (conv != null) {
			// updateChat stores the final code set after the insert, and the cache is keyed by
			// that code.
			dbManager.updateChat(conv);
		
			getApplication().getHshConv().put(conv.getCodigo(), conv);
		}
		
		return conv;
	}

	/**
	 * Same check as in the leave notice: a '#' with text after it and an int before it.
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
