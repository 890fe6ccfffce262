/*
 * Processes a group invitation notice. It walks the member list, resolves or creates a local
 * contact for each other member, decides whether the current user is the one invited, and creates
 * or updates the group conversation. For an existing conversation it first checks the stored join
 * messages, so a repeated notice is ignored, and then rewrites or extends the membership rows. It
 * saves the conversation, notifies, starts the avatar download when the user was invited, alerts
 * the group screen and broadcasts an update; postExecute sends the receipt and a system
 * notification.
 */
package com.cysavik.CysaVik.commands.xmpp;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.cysavik.CysaVik.base.entity.ChatContact;
import com.cysavik.CysaVik.base.entity.ChatUser;
import com.cysavik.CysaVik.base.entity.Contacto;
import com.cysavik.CysaVik.base.entity.Conversacion;
import com.cysavik.CysaVik.commands.WSCommandManager;
import com.cysavik.CysaVik.commands.base.CommandManager;
import com.cysavik.CysaVik.constants.IntentConstants;
import com.cysavik.CysaVik.fragment.GroupFragment;
import com.cysavik.CysaVik.manager.ConnectorManager;
import com.cysavik.CysaVik.service.DBManager;
import com.cysavik.CysaVik.xmpp.extension.MemberExtension;
import com.cysavik.CysaVik.xmpp.extension.MembersExtension;

import java.util.ArrayList;
import java.util.HashMap;

public class XMPPGroupInviteNotifyCommand extends
		XMPPDefaultActionGroupExitNotifyCommand {	
	/**
	 * Set in execute and read again in postExecute to decide whether to show the invitation
	 * notification.
	 */
	boolean inviteToMe = false;
	/**
	 * Kept as a field so postExecute can read the saved conversation's subject.
	 */
	Conversacion conversacion = null;
	private int respuesta = 0;
	
	public XMPPGroupInviteNotifyCommand(Context context, Object... args) {
		super(context, args);
	}
	
	@Override
	public void execute() {
		DBManager dbManager = DBManager.getInstance();
		// The group JID comes from the sender address, shadowing the inherited codigoConv.
		String codigoConv = message.getFrom(); // codigoConv -> JID del grupo
		String asunto = message.getSubject();
		
		// Buscar los PacketExtension
		MembersExtension members = (MembersExtension)message.getExtension("members");
		HashMap<String, Contacto> inviteNames = new HashMap<String, Contacto>();
		ArrayList<ChatUser> contactos = new ArrayList<ChatUser>();
		
		for(MemberExtension member : members.getMembers()) {
			String codigoContacto = member.getJid();
			
			if(getApplication().getUser_2().getCodigo().equals(codigoContacto)) {
					// The current user counts as invited when flagged new, or when no local
					// conversation exists yet. Otherwise the entry is skipped. The user's own
					// entry never goes into contactos or inviteNames.
					if ( (! member.isNew()) && (getApplication().getConversacion(codigoConv) != null)) {
						continue;
					}
					else {
						this.inviteToMe = true;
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
					
					c = new Contacto(codigoContacto);
					// Example: the code "12#600@host" gives id 12, and name and phone "600".
					// isWellFormedCode has already ensured both split indexes exist and that the
					// prefix parses.
					int idContacto = Integer.parseInt(codigoContacto.split("#")[0]);
					c.setNombre(codigoContacto.split("#")[1].split("@")[0]);
					c.setTelefono(codigoContacto.split("#")[1].split("@")[0]);
					c.setIdContacto(idContacto);
					c.setEstadoApp("");
					c.setFechaConexion("");
					
					// Meter en base de datos y HashMap
					getApplication().addContact(c);
					dbManager.addContact(c);
				}
				
				// Only members flagged new are announced and, for an existing group, added as
				// membership rows. contactos holds every other listed member.
				if (member.isNew()) {
					inviteNames.put(c.getCodigo(), c);
				}
				
				contactos.add(c);
			}
		}
		
		boolean convAlreadyExist = false;
		
		// Crear conversación
		this.conversacion = getApplication().getConversacion(codigoConv);
		
		if(conversacion == null) {
			conversacion = new Conversacion();
			conversacion.setCodigo(codigoConv);
			conversacion.setTipo(Conversacion.TIPO.GRUPO);
		}
		else {
			// La conversacion ya existe
			try {
				convAlreadyExist = true;
				
				// Comprobar mensaje reciente
				boolean existeMensaje = false;
				
				// If inviteNames is empty, the loop does nothing, existeMensaje stays false and
				// processing goes on.
				if ( ! inviteToMe ) {
					boolean canContinue = false;
					
					// Se recorre una copia, ya que se eliminan entradas del mapa durante el recorrido
					for (Contacto invitedContact : new ArrayList<Contacto>(inviteNames.values())) {
						existeMensaje = dbManager.checkMensaje(conversacion.getIdConv(),
								0, this.getTextMessageFromNotification(NOTIFICATION.USER_JOIN, invitedContact.getCodigo()),
								message.getIdMessage(), getFechaMessage());
						if (existeMensaje) {
							// Contacts whose join message is already stored are dropped, so they
							// are neither re-added nor announced again.
							inviteNames.remove(invitedContact.getCodigo());
						}
						else {
							canContinue = true; // Uno como mínimo no es un mensaje reciente, de modo que se puede continuar
						}
					}
					
					// La bandera de existeMensaje fue seguramente alterada, ponemos false, puesto que uno hizo falta (no sea un mensaje reciente)
					if (canContinue) {
						existeMensaje = false;
					}
				}
				else {
					existeMensaje = dbManager.checkMensaje(conversacion.getIdConv(),
							0, getTextMessageFromNotification(NOTIFICATION.ME_JOIN, null),
							message.getIdMessage(), getFechaMessage());
				}
				
				// A stored match means this notice was already handled. Since respuesta is still
				// 0, postExecute still sends the receipt.
				if ( existeMensaje ) {
					return;
				}
			}
			catch(Exception e) {
				// Any failure while checking stops processing silently, and the receipt is still
				// sent.
				return;
			}
		}
		
		String codigoAdmin = members.getOwner().getJid();
		Contacto admin = getApplication().getContacto(codigoAdmin);
		
		int idAdmin;
		
		// The admin id comes from the known contact or, failing that, from the numeric prefix of
		// the owner code. A malformed owner code returns before anything is saved.
		if ( admin == null ) {
			if (!isWellFormedCode(codigoAdmin)) {
				return;
			}
			idAdmin  = Integer.parseInt(codigoAdmin.split("#")[0]);
		}
		else {
			idAdmin = admin.getId(); 
		}
		
		// State "0" replaces the "1" that the kick commands set on removal.
		conversacion.setEstado("0");
		conversacion.setAsunto(asunto);
		conversacion.setAdminGrupo(idAdmin);
		
		// Añadir relación conversación - usuario en BD
		if (convAlreadyExist) {
			// When the current user is invited, the stored member set is replaced by the members
			// listed now. Otherwise only newly flagged members are appended. A brand-new
			// conversation gets no membership rows from these calls.
			if (inviteToMe) {
				// Borrar todos los antiguos contactos, si existen
				dbManager.deleteChatUsers(conversacion.getIdConv());
				
				// Meter los explícitamente nuevos contactos (pertenecientes al grupo)
				for(int i = 0; i < contactos.size(); i++) {
					// contactos only ever receives Contacto instances, so this cast holds.
					Contacto contact = (Contacto)contactos.get(i);
					
					if(contact != null) {
						ChatContact r = new ChatContact();
						r.setIdChat(conversacion.getIdConv());
						r.setIdUsuario(contact.getIdContacto());
						r.setCodigo(contact.getCodigo());
						dbManager.addChatContact(r);
					}
				}
			}
			else {
				for (Contacto invitedContact : inviteNames.values()) {
					ChatContact r = new ChatContact();
					r.setIdChat(conversacion.getIdConv());
					r.setIdUsuario(invitedContact.getIdContacto());
					r.setCodigo(invitedContact.getCodigo());
					dbManager.addChatContact(r);
				}
			}
		}
		
		// The in-memory list of member codes is rebuilt from all listed members, not only the new
		// ones.
		conversacion.getCodigosContactos().clear();
		
		for (ChatUser chatUser : contactos) {
			conversacion.getCodigosContactos().add(((Contacto) chatUser).getCodigo());
		}
		
		// Guardar conversación en base de datos y actualizar HashMap (almacén de conversaciones)
		dbManager.addPrivateChat(conversacion);
		getApplication().getHshConv().put(conversacion.getCodigo(), conversacion);
		
		if(this.inviteToMe) {
			this.notify(NOTIFICATION.ME_JOIN);
			// Usar comando de descarga de la imagen
			String groupAvatar = new StringBuilder(codigoConv.split("@")[0].replace("#","_")).append(".jpg").toString();
			WSCommandManager wsCommandManager  = new WSCommandManager(context,
					"1",
					groupAvatar,
					true,
					false,
					true,
					-1);
			wsCommandManager.init(CommandManager.ACTION.ACTION_WS_DOWNLOAD_FILE);
			wsCommandManager.execute();
		}
		else
			for (Contacto invitedContact : inviteNames.values()) {
				this.notify(NOTIFICATION.USER_JOIN, invitedContact.getCodigo());
			}
		
		if (GroupFragment.handler != null) {
			XMPPResponse response = new XMPPResponse(CommandManager.ACTION.ACTION_XMPP_GROUP_INVITE_RECEIPT, codigoConv);
			Message result = new Message();
			result.arg1 = 0;
			result.obj = response;
			GroupFragment.handler.sendMessageAtFrontOfQueue(result);
		}
		
		Intent i = new Intent(IntentConstants.CHAT_UPDATED_RECEIVED);
		i.putExtra("codigo", conversacion.getCodigo());
		i.putExtra("msgId", conversacion.getIdUltimoMensajeRecibido());
		getApplication().sendBroadcast(i); 
		
	}
	
	@Override
	public Object postExecute() {
		// respuesta starts at 0 and execute never changes it, so the receipt follows every
		// execute, including its early returns.
		if(this.respuesta == 0) {
			this.receipt();
			
			if (this.inviteToMe && this.conversacion != null) {
				try {
					String textMessage = this.getTextMessageFromNotification(NOTIFICATION.ME_JOIN, null);
					
					// The notification is shown only when both the join text and the subject
					// exist. Any error is reported through ConnectorManager, not thrown.
					if (textMessage != null && this.conversacion.getAsunto() != null) {
						textMessage = textMessage + " " + this.conversacion.getAsunto();
						
						getApplication().showNotificationMessage(this.conversacion, textMessage);
					}
				}
				catch (Exception e) {
					ConnectorManager.notificarExcepcion(e);
				}
			}
		}
		
		return this.respuesta;
	}
	
	public void receipt() {
		this.xmppManager.sendReceipt(message, CommandManager.ACTION.ACTION_XMPP_GROUP_INVITE_NOTIFY_RECEIPT);
	}
	
	/**
	 * Example: "12#600@host" splits into "12" and "600@host", 12 parses, so the result is true.
	 * "7#" yields one part, "12#@" splits on '@' into an empty array, and "x#1@h" fails parseInt,
	 * so all three are false.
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
