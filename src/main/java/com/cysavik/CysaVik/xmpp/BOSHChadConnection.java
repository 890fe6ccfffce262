/*
 * Keeps one BOSH connection for the whole app. getInstance builds it on the first call with the
 * application instance as context. The private constructor then initializes Smack for Android and
 * sets Smack's packet reply timeout and default ping interval.
 */
package com.cysavik.CysaVik.xmpp;

import com.cysavik.CysaVik.ChadApplication;

import org.jivesoftware.smack.BOSHConfiguration;
import org.jivesoftware.smack.BOSHConnection;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.SmackConfiguration;

public class BOSHChadConnection extends BOSHConnection{
	
	//CONSTANTES XMPP	
	private static final int XMPP_PACKET_REPLY_TIMEOUT = 10000; //10 segundo
	private static final int XMPP_PACKET_PING_INTERVAL = 15000; //15 segundos
	
	private static BOSHChadConnection conn;
	
	private String usuario;
	private String password;
	private ChadApplication context;
	
	private BOSHChadConnection(BOSHConfiguration config, String usuario, String password, ChadApplication c){
		super(config);
		this.usuario = usuario;
		this.password = password;
		this.context = c;
		
		SmackAndroid.init(context);
		
		//Configuración del SMACK
		SmackConfiguration.setPacketReplyTimeout(XMPP_PACKET_REPLY_TIMEOUT);
		// These SmackConfiguration setters are static, so they change the defaults for every Smack
		// connection in the process, not only this one.
		SmackConfiguration.setDefaultPingInterval(XMPP_PACKET_PING_INTERVAL);
	}
	
	/**
	 * Config, user and password count only on the first call; later calls return the existing
	 * connection and ignore their arguments.
	 */
	public static BOSHChadConnection getInstance(BOSHConfiguration config, String usuario, String password){
		if (conn==null){
			conn = new BOSHChadConnection(config, usuario, password, ChadApplication.INSTANCE);
		}
		return conn;		
	}

}
