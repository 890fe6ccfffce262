/*
 * On connection, re-sends the current user's pending outgoing messages, then sweeps pending
 * multimedia messages. Multimedia marked "-2" is resent and any other state is marked "-1". Each
 * resend builds an XMPPCommandManager with the message and runs ACTION_XMPP_MESSAGE_SEND through
 * init, then execute. A static flag shared by all instances makes a call that finds a run in
 * progress return without doing any work.
 */
package com.cysavik.CysaVik.commands.xmpp;

import android.content.Context;

import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.base.entity.Conversacion;
import com.cysavik.CysaVik.base.entity.Mensaje;
import com.cysavik.CysaVik.commands.XMPPCommandManager;
import com.cysavik.CysaVik.commands.base.CommandManager;
import com.cysavik.CysaVik.manager.ConnectorManager;
import com.cysavik.CysaVik.service.DBManager;
import com.cysavik.CysaVik.service.XMPPService;

import java.util.ArrayList;

public class XMPPConnectedCommand extends XMPPDefaultActionGroupExitNotifyCommand{
	/**
	 * Static, so it covers every instance; it is set at the start of execute and cleared in the
	 * finally block, so an exception still releases it.
	 */
	private static boolean lock = false;
	public XMPPConnectedCommand(Context context, Object... params) {
		super(context);
	}
	@Override
	public void preExecute() {
	}
	@Override
	public void execute() {
		if(lock == false){
			lock = true;
			try {
			// With no logged-in user nothing is read or sent, though the flag is still cleared.
			if (getApplication().getUser_2() != null) {
				DBManager dbManager = DBManager.getInstance();
				// Leer todos los mensajes PENDIENTES
				ArrayList<Mensaje> messages = dbManager.readMensajesPendientes(getApplication().getUser_2().getId() );
				for( Mensaje m : messages ){
					// Only messages whose origin is the current user are resent; other pending
					// messages for this user are left untouched.
					if( m.getUsuarioOrigen().intValue() == ChadApplication.INSTANCE.getUser_2().getUserId() ){
						XMPPCommandManager xmppCommandManager = new XMPPCommandManager(getApplication(), XMPPService.INSTANCE, m, true);
						xmppCommandManager.init(CommandManager.ACTION.ACTION_XMPP_MESSAGE_SEND);
						xmppCommandManager.execute();
					}
				}
				// Errors in the multimedia sweep are reported and end the sweep, but they do not
				// undo the text messages already resent above.
				try{
					//Verificar mensajes multimedia enviados
					ArrayList<Mensaje> multimedias = dbManager.readMultimediasPendientes( getApplication().getUser_2().getId() );
					for( Mensaje m : multimedias ){
						Conversacion conv = getApplication().getConversacion( m.getUsuarioDestino() );
						
						// Falls back to the stored chat, looked up by conversation id, when the
						// conversation is not in memory.
						if(conv == null ){
							conv = DBManager.getInstance().readChatById( m.getIdConv() );
						}
						
						if( conv == null ){
							// With no conversation found, only the current multimedia message is
							// marked "2"; the loop then moves on to the next item.
							try{
								dbManager.updateMensaje(m.getIdMessage(), "2" );
							}
							catch(Exception ex){}
							continue;
						}
						
						if( m.getUsuarioOrigen().intValue() == ChadApplication.INSTANCE.getUser_2().getUserId() ){
							// Only state "-2" triggers a resend; any other state of the user's own
							// multimedia message is set to "-1" instead.
							if( "-2".equals(m.getLeido()) ){
								m.setUsuarioDestino(conv.getCodigo());
								XMPPCommandManager xmppCommandManager = new XMPPCommandManager(getApplication(), XMPPService.INSTANCE, m, true);
								xmppCommandManager.init(CommandManager.ACTION.ACTION_XMPP_MESSAGE_SEND);
								xmppCommandManager.execute();
							}
							else{
								dbManager.updateMensaje(m.getIdMessage(), "-1" );
							}
						}
					}
				}
				catch( Exception e ){
					ConnectorManager.notificarExcepcion( e );
				}
			}
			} finally {
				lock = false;
			}
		}
	}
	@Override
	public Object postExecute() {
		return true;
	}
}
