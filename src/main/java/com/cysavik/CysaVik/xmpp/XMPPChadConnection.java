package com.cysavik.CysaVik.xmpp;

import com.cysavik.CysaVik.ChadApplication;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.CustomInitStaticCode;

/**
 * Socket-based XMPP variant of the chat connection, kept as one process-wide instance through
 * getInstance.
 */
public class XMPPChadConnection extends XMPPConnection{
	
	//CONSTANTES XMPP	
	private static final int XMPP_PACKET_REPLY_TIMEOUT = 10000; //10 segundo
	private static final int XMPP_PACKET_PING_INTERVAL = 15000; //15 segundos
	
	private static XMPPChadConnection conn;
	
	private String usuario;
	private String password;
	private ChadApplication context;
	
	private XMPPChadConnection(ConnectionConfiguration config, String usuario, String password, ChadApplication c){
		super(config);
		this.usuario = usuario;
		this.password = password;
		this.context = c;
		
		SmackAndroid.init(context);
		
		//Configuración del SMACK
		SmackConfiguration.setPacketReplyTimeout(XMPP_PACKET_REPLY_TIMEOUT);
		SmackConfiguration.setDefaultPingInterval(XMPP_PACKET_PING_INTERVAL);
		
		// Runs after the Smack setup above, using the same application context.
		CustomInitStaticCode.initStaticCode(context);
	}
	
	/**
	 * Returns the single shared connection; config, usuario and password are used only when no
	 * instance exists yet and are ignored afterwards.
	 */
	public static XMPPChadConnection getInstance(ConnectionConfiguration config, String usuario, String password){
		if (conn==null){
			conn = new XMPPChadConnection(config, usuario, password, ChadApplication.INSTANCE);
		}
		return conn;		
	}

	/**
	 * True while no stream to the server is open: XMPPConnection drops its writer when it shuts
	 * down, and has none before the first connect.
	 */
	public boolean isSocketClosed(){
		return writer == null;
	}

}
