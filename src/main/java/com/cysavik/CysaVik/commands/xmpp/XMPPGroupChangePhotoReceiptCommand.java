/*
 * Handles an incoming group photo change: after skipping duplicates, it stores a ME_PHOTO or
 * USER_PHOTO notification and then broadcasts CHAT_UPDATED_RECEIVED. When the current user made
 * the change, a confirm response goes to GroupFragment's handler; otherwise the group avatar is
 * downloaded through WSCommandManager. postExecute then sends a receipt back through the
 * XMPPService.
 */
package com.cysavik.CysaVik.commands.xmpp;

import android.content.Context;

import com.cysavik.CysaVik.base.entity.Conversacion;
import com.cysavik.CysaVik.commands.WSCommandManager;
import com.cysavik.CysaVik.commands.base.CommandManager;
import com.cysavik.CysaVik.constants.IntentConstants;
import com.cysavik.CysaVik.fragment.GroupFragment;
import com.cysavik.CysaVik.service.DBManager;
import com.cysavik.CysaVik.xmpp.extension.EmisorExtension;

import java.util.Collection;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.packet.Nick;

public class XMPPGroupChangePhotoReceiptCommand extends XMPPDefaultActionGroupExitNotifyCommand{
	private int respuesta;
	
	public XMPPGroupChangePhotoReceiptCommand(Context context,
			Object... params) {
		// The inherited constructor takes the XMPPService and the incoming Message, and the
		// inherited preExecute fills the codigoConv used below.
		super(context, params);
		respuesta = 0;
	}

	@Override
	public void execute() {
		
		Conversacion conversacion = getApplication().getConversacion( codigoConv );
		
		// An unknown group is ignored; nothing is stored or broadcast.
		if( conversacion != null ){
			String who = null;//Nick
			String emisor = null;//Usuario que realiza la acción
			
			Collection<PacketExtension> ext = message.getExtensions();
			
			// If an extension type appears more than once, the last one wins.
			for(PacketExtension packetExtension: ext){
				if( packetExtension instanceof Nick){
					who = ((Nick)packetExtension).getName();
				}
				if( packetExtension instanceof EmisorExtension){
					emisor = ((EmisorExtension)packetExtension).getValue();
				}
			}
		
			DBManager dbManager = DBManager.getInstance();
			boolean existeMensaje = false;
			
			try{
				// The duplicate check looks for the same text that notify would store, plus the
				// incoming message id and the converted date.
				if( getApplication().getUser_2().getCodigo().equals(emisor) ){
					existeMensaje = dbManager.checkMensaje( 
							conversacion.getIdConv(), 
							0,
							getTextMessageFromNotification( NOTIFICATION.ME_PHOTO, null ), 
							message.getIdMessage(), 
							getFechaMessage() );
				}
				else{
					existeMensaje = dbManager.checkMensaje( 
							conversacion.getIdConv(), 
							0, 
							getTextMessageFromNotification( NOTIFICATION.USER_PHOTO, who ), 
							message.getIdMessage(), 
							getFechaMessage() );
				}
				if( existeMensaje ){ // :( alguien nos enviá un duplicado.
					return;
				}
			}
			catch(Exception e){
				// A failed check is treated like a duplicate: nothing is stored.
				return;
			}
			
			if( getApplication().getUser_2().getCodigo().equals(emisor) ){
				notify( NOTIFICATION.ME_PHOTO );

				XMPPResponse response = new XMPPResponse( CommandManager.ACTION.ACTION_XMPP_GROUP_PHOTO_CHANGE_CONFIRM, codigoConv);
				
				android.os.Message result = new android.os.Message();
				result.arg1 = 0;
				result.obj = response;
				
				// The confirm is posted ahead of queued messages, and only if the fragment's
				// handler exists.
				if(GroupFragment.handler != null){
					GroupFragment.handler.sendMessageAtFrontOfQueue(result);
				}
			}
			else{
				// The avatar name comes from the group code: "12#fam@host" gives "12_fam.jpg".
				String groupAvatar = codigoConv.split("@")[0].replace("#", "_") + ".jpg";
				
				WSCommandManager wsCommandManager = new WSCommandManager(context, "1",groupAvatar, true, false, true, -1 );
				wsCommandManager.init(CommandManager.ACTION.ACTION_WS_DOWNLOAD_FILE);
				wsCommandManager.execute();

				notify( NOTIFICATION.USER_PHOTO, who );
			}
			
			//Éxito, se notifica de la recepción de un mensaje para el chat de lista actual o futura.
			android.content.Intent i = new android.content.Intent( IntentConstants.CHAT_UPDATED_RECEIVED );
			
			i.putExtra( "codigo", conversacion.getCodigo() );
			i.putExtra( "msgId", conversacion.getIdUltimoMensajeRecibido() );
			
			getApplication().sendBroadcast( i );
		}
	}
	@Override
	public Object postExecute() {
		// respuesta is never changed from 0 in this class, so the receipt is sent even when
		// execute returned early for a duplicate or an unknown group.
		if(respuesta==0)receipt();
		return respuesta;
	}

	/**
	 * Envía el acuse de recibo de la notificación
	 */
	public void receipt(){
		xmppManager.sendReceipt(message, CommandManager.ACTION.ACTION_XMPP_GROUP_PHOTO_CHANGE_NOTIFY_RECEIPT);
	}
}
