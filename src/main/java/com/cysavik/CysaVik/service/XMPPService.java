/*
 * Keeps one XMPP session alive for the signed-in user inside a sticky Android service, and routes
 * incoming presences and messages to the app. A one-shot alarm armed by createAlarm fires a
 * broadcast that calls startXMPP, which runs mUpdateTimeTask on a new thread once the previous
 * pass has ended and then re-arms the alarm. Each pass checks how recent the last ping is and the
 * connection state, then creates, connects or drops the connection. conectarXMPP logs in, wires
 * the ping, connection and packet listeners, announces presence and subscribes to contacts missing
 * from the roster. The flags connecting and reConnecting, the timestamp lastRetryConnection and
 * the counters retryConn and countConnectTask are shared by the pass, the listeners and the send
 * methods; they decide when to tear down and how long the next alarm waits.
 */
package com.cysavik.CysaVik.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.R;
import com.cysavik.CysaVik.base.entity.Contacto;
import com.cysavik.CysaVik.commands.XMPPCommandManager;
import com.cysavik.CysaVik.commands.base.CommandManager;
import com.cysavik.CysaVik.commands.base.CommandManager.ACTION;
import com.cysavik.CysaVik.constants.IntentConstants;
import com.cysavik.CysaVik.constants.URLConstants;
import com.cysavik.CysaVik.manager.ConnectorManager;
import com.cysavik.CysaVik.utils.C2WLog;
import com.cysavik.CysaVik.xmpp.AlreadyRegisterException;
import com.cysavik.CysaVik.xmpp.DisconnectedException;
import com.cysavik.CysaVik.xmpp.XMPPChadConnection;
import com.cysavik.CysaVik.xmpp.extension.EmisorExtension;
import com.cysavik.CysaVik.xmpp.extension.FechaEnvioExtension;
import com.cysavik.CysaVik.xmpp.extension.ReceiptsExtension;
import com.cysavik.CysaVik.xmpp.extension.provider.ElementExtensionProvider;
import com.cysavik.CysaVik.xmpp.extension.provider.EmisorExtensionProvider;
import com.cysavik.CysaVik.xmpp.extension.provider.FechaEnvioExtensionProvider;
import com.cysavik.CysaVik.xmpp.extension.provider.FechaVisExtensionProvider;
import com.cysavik.CysaVik.xmpp.extension.provider.GroupExtensionProvider;
import com.cysavik.CysaVik.xmpp.extension.provider.GroupsExtensionProvider;
import com.cysavik.CysaVik.xmpp.extension.provider.MembersExtensionProvider;

import java.io.File;
import java.nio.channels.NotYetConnectedException;
import java.util.Collection;
import java.util.Date;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.CustomReconnectionManager;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.packet.Nick;
import org.jivesoftware.smackx.ping.CustomPingManager;
import org.jivesoftware.smackx.ping.PingFailedListener;

public class XMPPService extends Service {
	
	private static String TAG = "CysaVik-XMPPService";
	
	/**
	 * Static handle set in onCreate and on every startXMPP call; the packet listener passes it to
	 * XMPPCommandManager together with each received message.
	 */
	public static XMPPService INSTANCE;
	
	private static final String def_resource    = "cysavik";
	private boolean xmppDebug = false;
	
	/**
	 * True while conectarXMPP is inside connect and login, and while desconectarXMPP tears down;
	 * conectarXMPP refuses to start while this or reConnecting is set, and the pass skips its
	 * checks.
	 */
	private boolean connecting = false;
	private boolean reConnecting = false;
	/**
	 * Wall-clock milliseconds of the last connect attempt or connection event; while it is 0, both
	 * the no-ping check and validateReconnecting skip their timeouts.
	 */
	private long lastRetryConnection = 0;
	/**
	 * Counts passes spent connecting or reconnecting; reset to 0 once connected, and the pass
	 * disconnects when it exceeds 30.
	 */
	private int retryConn = 0;
	/**
	 * Drives the next alarm delay in createAlarm: it grows by one per pass while connected, so a
	 * stable session is checked less often, and drops to 0 or 2 when the connection is lost or in
	 * progress, so checks speed up again.
	 */
	public  int countConnectTask;
	/**
	 * Counts consecutive startXMPP calls made without internet; from the third such call on, the
	 * alarm is no longer re-armed.
	 */
	public 	int countWithoutInternet = 0;
	/**
	 * Thread running the current pass; startXMPP starts a new one only after this has finished, so
	 * passes do not overlap.
	 */
	private Thread reconnectionThread;
	
	private XMPPChadConnection xmppConnection;
	public CustomPingManager pingManager;
	
	/**
	 * Kept so createAlarm can cancel the pending trigger before re-arming; null means no alarm has
	 * been armed since start or since desconectarXMPP(true).
	 */
	private PendingIntent alarmOperation;
	
	private String user;
	private String password;
	private PacketListener packetListener;

	private PingFailedListener pfl;
	
	private ChadApplication app;

	/**
	 * One health-check pass with no loop inside; the alarm cycle supplies the repetition. It needs
	 * a user with a non-zero id, otherwise it only logs.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			serviceLog('e', TAG,"THREAD MUERTO, LO CREAMOS");
			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(getClass().getName()));
			try{
				if (app.getUser_2() != null && app.getUser_2().getUserId() != 0){
					
					if(!connecting && !reConnecting){
						if (pingManager != null){
							long lastPing = pingManager.getLastSuccessfulPing();
							long current = System.currentTimeMillis();
							long lastPing2 = current - pingManager.getLastSuccessfulPing();
							serviceLog('e', TAG,"Iterate"+lastPing+";"+pingManager.getPingIntervall());
							// A value of -1 is handled as "no successful ping recorded";
							// resetLastSucessfulPing is called after each login and each
							// connection event, so this branch covers the time right after them.
							if (lastPing != -1) {									
								serviceLog('e', TAG,"L1: " + current + "; L2: " + lastPing2 + "; INTERVAL: " + pingManager.getPingIntervall() + "; " + "DIF: " + (lastPing2 > (pingManager.getPingIntervall() * 2)));
								// Drops the connection when the last ping is older than two
								// intervals: with a 60000 ms interval, a ping 130000 ms ago
								// exceeds 120000 and disconnects, while one 110000 ms ago passes.
								if (lastPing2 > (pingManager.getPingIntervall() * 2)){
									serviceLog('e', TAG,"PROBLEMA TIEMPO PING");
									serviceLog('e', TAG,"DESCONECTAMOS 1");
									desconectarXMPP();
								} else {
									serviceLog('e', TAG,"VALIDACION PING OK");
								}
							} else {												
								serviceLog('e', TAG,"TODAVÍA NO SE HA EJECUTADO NINGÚN PING" + (current - lastRetryConnection));
								// With no ping recorded, waits 120000 ms plus one ping interval
								// after the last attempt before giving up: with a 60000 ms
								// interval, an attempt 181000 ms ago exceeds 180000 and
								// disconnects.
								if (lastRetryConnection != 0 && (lastRetryConnection + 120000L + pingManager.getPingIntervall() < current)){
									serviceLog('e', TAG,"PROBLEMA TIEMPO PING: HABRÍA QUE RECONECTAR");
									serviceLog('e', TAG,"DESCONECTAMOS 2");
									desconectarXMPP();
								} else {
									serviceLog('e', TAG,"NO HAY PROBLEMA TIEMPO PING: ESPERAR");
								}
							}
						} 

						// A null connection, at start or after any desconectarXMPP, means a fully
						// configured connection must be built before connecting.
						if (xmppConnection == null){
							serviceLog('e', TAG,"INICIAMOS PROCESO DE CONECTAR ORIGEN 1");
							createConnection();
							conectarXMPP();	
						} else if (retryConn > 30){
							serviceLog('e', TAG,"DESCONECTAMOS 3");
							desconectarXMPP();
						} else {
							if (isXMPPConnected()){								
								serviceLog('e', TAG,"isConnected");
								// Connected: clear the stuck counter and raise countConnectTask so
								// the next alarm waits longer.
								retryConn = 0;
								countConnectTask ++;
							} else if(connecting){
								serviceLog('e', TAG,"IS CONNECTING");
								retryConn ++;
								validateReconnecting();
								// Pinning countConnectTask to 2 keeps the next alarm at the
								// shortest 10 s delay while a connection is in progress.
								countConnectTask = 2;
							} else if (reConnecting){
								serviceLog('e', TAG,"IS RECONNECTING");
								retryConn ++;
								validateReconnecting();
								countConnectTask = 2;
							} 
							else{
								serviceLog('e', TAG,"NO isConnected");
								serviceLog('e', TAG,"INICIAMOS PROCESO DE CONECTAR ORIGEN 2");
								// The connection object exists but is down and idle, so it is
								// reconnected without rebuilding its configuration.
								countConnectTask = 0;
								conectarXMPP();
							}
						}

					} else {
						serviceLog('e', TAG,"ESTAMOS RECONECTANDO");
						// May force a disconnect when the current attempt is more than a minute
						// old.
						validateReconnecting();
					}
				} 
				else {
					serviceLog('e', TAG,"USUARIO PENDIENTE DE VALIDACIóN");
				}
			} catch (Exception ex){
				serviceLog('e', TAG,"Exception "+ex.getMessage());	
				ConnectorManager.notificarExcepcion(app, ex,"XMPPService 239: ", false);
			}
		}
	};

	/**
	 * Added again after each successful login; every callback stamps lastRetryConnection and
	 * resets the ping timestamp, so the pass measures its timeouts from this event rather than
	 * from a ping of the previous session.
	 */
	private ConnectionListener connectionListener = new ConnectionListener(){
		@Override
		public void reconnectionSuccessful() {
			serviceLog('e', TAG, "reconnectionSuccessful");
			// Repeats the tail of a successful conectarXMPP: broadcast the connected action, send
			// presence according to app visibility and resubscribe to missing contacts.
			lastRetryConnection = new java.util.Date().getTime();
			reConnecting = false;
			if (pingManager != null){
				pingManager.resetLastSucessfulPing();
			}
			Intent i = new Intent("com.fusiontic.cysavik.xmppservices");
			i.putExtra("type", ACTION.ACTION_XMPP_CONNECTED.toString());
			ChadApplication.INSTANCE.sendBroadcast(i);
			countConnectTask = 0;
			try{
				// Background presence when the app is hidden; if the visibility check throws,
				// available is sent instead.
				if (ChadApplication.INSTANCE.isApplicationHidden()){
					sendPresence(Presence.Type.background);
				}
				else{
					sendPresence(Presence.Type.available);
				}
			}catch(Exception ex){
				sendPresence(Presence.Type.available);
			}
			updateSubscripciones();		
		}

		@Override
		public void reconnectionFailed(Exception error) {
			serviceLog('e', TAG, "reconnectionFailed:" + error);
			lastRetryConnection = new java.util.Date().getTime();
			if (pingManager != null){
				pingManager.resetLastSucessfulPing();
			}
			countConnectTask = 0;
		}

		@Override
		public void reconnectingIn(int code) {	
			serviceLog('e', TAG, "reconnectingIn:" + code);
			lastRetryConnection = new java.util.Date().getTime();
			if (pingManager != null){
				pingManager.resetLastSucessfulPing();
			}
		}

		@Override
		public void connectionClosedOnError(Exception error) {
			serviceLog('e', TAG,"connectionClosedOnError:" + error.toString());
			lastRetryConnection = new java.util.Date().getTime();
			if (pingManager != null){
				pingManager.resetLastSucessfulPing();
			}
			countConnectTask = 0;
		}

		@Override
		public void connectionClosed() {
			serviceLog('e', TAG, "connectionClosed:");
			lastRetryConnection = new java.util.Date().getTime();
			reConnecting = false;
			if (pingManager != null){
				pingManager.resetLastSucessfulPing();
			}
			// Marks the shared reconnection manager done when the connection closes normally.
			if (CustomReconnectionManager.INSTANCE != null){
				CustomReconnectionManager.INSTANCE.done = true;
			}
			countConnectTask = 0;
		}
	};

	/**
	 * Receives the broadcast armed by createAlarm; startXMPP runs a pass and re-arms the alarm,
	 * which closes the loop.
	 */
	private BroadcastReceiver alarmListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			C2WLog.i(TAG,"Start xmppservice from alarm");
			startXMPP();
		}
	};

	/**
	 * On connectivity or airplane-mode changes, resets the shared reconnection manager's attempt
	 * count; it starts no connection itself, the next alarm pass does.
	 */
	private BroadcastReceiver internetListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try{
				if (CustomReconnectionManager.INSTANCE != null){
					CustomReconnectionManager.INSTANCE.attempts = 0;
				}
			} catch(Throwable ex) {
				ConnectorManager.notificarExcepcion(app, ex, "XMPPService 857: Posición ", false);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		serviceLog('e', TAG, this.getClass().getName() + " received start id " + startId + ": " + intent);
		// START_STICKY makes the system recreate the service after killing it, and onCreate then
		// restarts the alarm cycle.
		return START_STICKY;
	}	
	
	@Override
	public void onCreate() {
		try{
			super.onCreate();
			serviceLog('e', TAG, "Service: onCreate XMPPService");
			INSTANCE = this;
			app = ChadApplication.INSTANCE;
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			// Both receivers registered here are unregistered in onDestroy; the pairs must stay
			// matched.
			registerReceiver(internetListener, filter);
			registerReceiver(alarmListener,new IntentFilter("com.fusiontic.cysavik.alarmtest"));
			// Ping failures are only logged; dropping a stale connection is left to the pass.
			pfl = new PingFailedListener(){
				@Override
				public void pingFailed() {
					serviceLog('e', TAG, "PING FAILED");
				}
			};
			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(getClass().getName()));
			startXMPP();
		}
		catch(Exception ex){
			ConnectorManager.notificarExcepcion(app, ex, "XMPPService 128: ", false);
		}
	}
	
	public void startXMPP(){
		INSTANCE = this;
		boolean internet = ChadApplication.INSTANCE.isInternet();
		// Offline trace: count 0 becomes 1 and arms the alarm, 1 becomes 2 and arms it, at 2
		// nothing is armed and it becomes 3. Any call with internet resets it to 0.
		if (!internet && countWithoutInternet >= 2){
			countWithoutInternet++;
			serviceLog('e', TAG,"NO SE CREA LA ALARMA PORQUE NO HAY INTERNET");
		} else {
			if(internet){
				countWithoutInternet = 0;
			} else {
				countWithoutInternet++;
			}
			if(reconnectionThread != null && reconnectionThread.isAlive()){
				serviceLog('e', TAG,"THREAD VIVO");		
			}else{
				serviceLog('e', TAG,"THREAD MUERTO");
				reconnectionThread = new Thread(mUpdateTimeTask);
				reconnectionThread.start();
			}
			// createAlarm cancels the pending trigger first, so repeated startXMPP calls leave a
			// single alarm.
			createAlarm();
		}
	}
	
	private void validateReconnecting(){
		serviceLog('e', TAG,"Validamos reconectando: lastRetryConnection: " + lastRetryConnection + "; DIF:" + ((new java.util.Date().getTime()) - (lastRetryConnection + (1 * 60 * 1000))) + ";" + ((lastRetryConnection + (1 * 60 * 1000)) < new java.util.Date().getTime()));
		// Disconnects when the last attempt is older than 60000 ms: attempt at T and now T+61000
		// triggers it. desconectarXMPP nulls the connection, so the next pass rebuilds it.
		if (lastRetryConnection != 0 && (lastRetryConnection + (1 * 60 * 1000) < new java.util.Date().getTime())){
			serviceLog('e', TAG,"DESCONECTAMOS 4");
			desconectarXMPP();
		}
	}
	
	/**
	 * Needs app.getUser_2() to be set, which the pass checks; any exception is reported and the
	 * connection may stay null, so the next pass tries again.
	 */
	private void createConnection(){
		// Library debug output follows xmppDebug.
		Connection.DEBUG_ENABLED = xmppDebug;
		try{
			ProviderManager pm = ProviderManager.getInstance();
			// Each provider is removed before being added, so repeated createConnection calls
			// rebind every element and namespace pair to the providers listed here.
			pm.removeExtensionProvider("nick", "jabber:client");
			pm.removeExtensionProvider("nick", "");
			pm.removeExtensionProvider("members", "jabber:client");
			pm.removeExtensionProvider("members", "");
			pm.removeExtensionProvider("emisor","jabber:client");
			pm.removeExtensionProvider("fechaEnvio","jabber:client");
			pm.removeExtensionProvider("fechaVis","jabber:client");
			pm.removeExtensionProvider("groups","jabber:client");
			pm.removeExtensionProvider("group","jabber:client");

			pm.removeExtensionProvider("md5File","jabber:client");
			pm.removeExtensionProvider("md5Thumb","jabber:client");
			pm.addExtensionProvider("nick", "jabber:client", new Nick.Provider());
			pm.addExtensionProvider("nick", "", new Nick.Provider());
			pm.addExtensionProvider("members", "jabber:client", new MembersExtensionProvider());
			pm.addExtensionProvider("members", "", new MembersExtensionProvider());
			pm.addExtensionProvider("emisor","jabber:client",new EmisorExtensionProvider());
			pm.addExtensionProvider("fechaEnvio","jabber:client",new FechaEnvioExtensionProvider());
			pm.addExtensionProvider("fechaVis","jabber:client",new FechaVisExtensionProvider());
			pm.addExtensionProvider("groups","jabber:client",new GroupsExtensionProvider());
			pm.addExtensionProvider("group","jabber:client",new GroupExtensionProvider());
			pm.addExtensionProvider("md5File","jabber:client",new ElementExtensionProvider("md5File"));
			pm.addExtensionProvider("md5Thumb","jabber:client",new ElementExtensionProvider("md5Thumb"));
			// User name is "<userId>#<phone>": id 7 and phone "555" give "7#555"; the password
			// combines the phone with the sequential id.
			user = String.format("%s#%s",app.getUser_2().getUserId(), app.getUser_2().getUserPhone());				
			password = String.format("%s%s", app.getUser_2().getUserPhone(), "cysavik" + app.getUser_2().getSequentialId());
			ConnectionConfiguration config = new ConnectionConfiguration(URLConstants.HOSTNAME, URLConstants.XMPP_PORT[0]);
			config.setServiceName("@im-service.example".replace("@", ""));
			// The library's own reconnection is off; reconnection is driven by the alarm passes.
			config.setReconnectionAllowed(false);
			config.setSASLAuthenticationEnabled(true);

			config.setExpiredCertificatesCheckEnabled(true);
			// TLS is required, with chain, root CA and expiry checks, and self-signed certificates
			// are rejected.
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);	
			config.setSelfSignedCertificateEnabled(false);
			config.setVerifyChainEnabled(true);
			config.setVerifyRootCAEnabled(true);
			// API 14 and later read the system CA store by type with no path or password; older
			// versions load a BKS file from javax.net.ssl.trustStore or a default path under
			// java.home.
			if(Build.VERSION.SDK_INT >= 14){
				config.setTruststoreType("AndroidCAStore");
				config.setTruststorePassword(null);
				config.setTruststorePath(null);
			}
			else{
				config.setTruststoreType("BKS");
				String path = System.getProperty("javax.net.ssl.trustStore");
				if (path == null){
					path = System.getProperty("java.home") + File.separator + "etc" + File.separator + "security" + File.separator + "cacerts.bks";
				}
				config.setTruststorePath(path); 
			}

			// Login sends no initial presence; conectarXMPP sends its own with the receipts
			// extension.
			config.setSendPresence(false);
			// Any previous connection is disconnected before being replaced.
			if (xmppConnection != null){
				xmppConnection.disconnect();
				xmppConnection = null;
			}
			xmppConnection = XMPPChadConnection.getInstance(config, user, password);
			serviceLog('e', TAG, "conectarxmppconection");
		} catch(Exception ex){
			ConnectorManager.notificarExcepcion(app, ex, "XMPPService 319: ", false);
		}
	}

	private void createAlarm(){
		//Alarma
		AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);									
		Intent intentAlarm = new Intent("com.fusiontic.cysavik.alarmtest");
		long tiempo;
		if(alarmOperation == null){
			// Request code 1 and this action must match the PendingIntent built in
			// desconectarXMPP(true) for that cancel to hit; creating it here resets
			// countConnectTask so a new cycle starts at 10 s.
			alarmOperation = PendingIntent.getBroadcast(this, 1, intentAlarm,PendingIntent.FLAG_UPDATE_CURRENT);
			countConnectTask = 0;
		}
		else{
			alarm.cancel(alarmOperation);
		}
		// Delay table: countConnectTask 0–3 gives 10 s, 4–6 gives 30 s, 7–14 gives 60 s, 15 or
		// more gives 120 s; after 8 connected passes the next check comes in 60 s. RTC alarms do
		// not wake the device.
		if(countConnectTask < 4){
			tiempo = System.currentTimeMillis()+10000;
		}
		else if(countConnectTask < 7){
			tiempo = System.currentTimeMillis()+30000;
		}
		else if(countConnectTask < 15){
			tiempo = System.currentTimeMillis()+60000;
		}
		else{
			tiempo = System.currentTimeMillis()+120000;	
		}
		alarm.set(AlarmManager.RTC, tiempo, alarmOperation);
	}

	@Override
	public boolean stopService(Intent name) {
		serviceLog('e', TAG, "stopService");
		return super.stopService(name);
	}

	public boolean isXMPPConnected(){
		// All four checks must hold; a connected socket that has not finished login still counts
		// as disconnected.
		return (xmppConnection != null && xmppConnection.isConnected() && xmppConnection.isAuthenticated() && !xmppConnection.isSocketClosed());
	}
	
	/**
	 * Returns true only once connected, logged in and wired with listeners; returns false at once
	 * when a connect or reconnect is already running.
	 */
	private boolean conectarXMPP(){
		boolean res = false;
		serviceLog('e', TAG, "conectarXMPP");
		if (!connecting && !reConnecting){
			try {
				// Returning here still runs the finally block, so lastRetryConnection is stamped
				// although nothing was attempted.
				if (!app.isInternet()){
					serviceLog('e', TAG, "No hay conexión a internet");
					return res;
				}
				
				serviceLog('e', TAG, "conectarXMPP conf");
				
				if(CustomReconnectionManager.INSTANCE != null){
					CustomReconnectionManager.INSTANCE.done = true;
				}
				// Set before connect so a concurrent pass or a second call cannot start another
				// attempt.
				connecting = true;
				xmppConnection.connect();
				serviceLog('e', TAG, "conectarXMPP: conected");
				if (xmppConnection.isConnected()) {
					if (xmppConnection.isAuthenticated())	{
						serviceLog('e', TAG, "YA ESTABAMOS AUTENTIFICADOS");
					} else{
						// Login only when the session is not already authenticated.
						xmppConnection.login(this.user, this.password, def_resource);
					}
					serviceLog('e', TAG, "Logged in as: " + xmppConnection.getUser());
					serviceLog('e', TAG, "login");
					pingManager = CustomPingManager.getInstaceFor(xmppConnection);
					// Unregister then register so repeated logins on the same ping manager do not
					// add the listener twice; the connection listener below follows the same rule.
					pingManager.unregisterPingFailedListener(pfl);
					pingManager.registerPingFailedListener(pfl);
					pingManager.resetLastSucessfulPing();
					xmppConnection.removeConnectionListener(connectionListener);
					xmppConnection.addConnectionListener(connectionListener);
					// The old packet listener is removed so each packet reaches one listener
					// instance only.
					if(packetListener != null){
						xmppConnection.removePacketListener(packetListener);
						packetListener = null;
					}
					packetListener = new CysaVikPacketListener();
					// The filter accepts every packet; sorting by type happens in processPacket.
					xmppConnection.addPacketListener(packetListener, new PacketFilter(){
						@Override
						public boolean accept(Packet packet) {
							return true;
						}
					});
					Intent i = new Intent("com.fusiontic.cysavik.xmppservices");
					i.putExtra("type", ACTION.ACTION_XMPP_CONNECTED.toString());
					ChadApplication.INSTANCE.sendBroadcast(i);
					try{
						if (ChadApplication.INSTANCE.isApplicationHidden()){
							sendPresence(Presence.Type.background);
						}
						else{
							sendPresence(Presence.Type.available);
						}
					}catch(Exception ex){
						sendPresence(Presence.Type.available);
					}
					updateSubscripciones();
					res = true;
				}
				else{
					res = false;
				}
			} catch (DisconnectedException ex) {
				serviceLog('e', TAG, "DESCONECTAMOS 51 "+ex.toString());
				desconectarXMPP();
				res = false;	
			} catch (AlreadyRegisterException ex) {
				serviceLog('e', TAG, "DESCONECTAMOS 50 "+ex.toString());
				desconectarXMPP();
				res = false;
			}catch (XMPPException ex) {
				serviceLog('e', TAG, "DESCONECTAMOS 5 "+ex.toString());
				ConnectorManager.notificarExcepcion(app, ex, "XMPPService 449: ", false);

				desconectarXMPP();
				res = false;
			} catch (Exception ex) {
				ConnectorManager.notificarExcepcion(app, ex, "XMPPService 453: ", false);
				serviceLog('e', TAG, "DESCONECTAMOS 6 "+ex.toString());
				desconectarXMPP();
				res = false;
			} catch (Throwable ex){
				ConnectorManager.notificarExcepcion(app, ex, "XMPPService 478: ", false);
				serviceLog('e', TAG, "DESCONECTAMOS 7 "+ex.toString());
				desconectarXMPP();
				res = false;
			} finally{
				// Runs on every exit, clearing connecting and stamping lastRetryConnection, which
				// feeds validateReconnecting and the no-ping check.
				connecting = false;
				lastRetryConnection = new Date().getTime();
			}
		}
		return res;
	}

	//region Actualizar subscripcones
	private void updateSubscripciones(){
		updateSubscripciones(true);		
	}
	/**
	 * When not connected and retry is true, starts a pass and schedules one more call 3000 ms
	 * later with retry false, so there is at most one retry; the Handler posts to the calling
	 * thread's Looper.
	 */
	private void updateSubscripciones(boolean retry){
		ChadApplication app = ChadApplication.INSTANCE;
		if((xmppConnection == null || !isXMPPConnected()) && retry){
			try{
				startXMPP();
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {					
					@Override
					public void run() {
						updateSubscripciones(false);					
					}
				}, 3000);
			}
			catch(Exception ex){
				return;
			}
		}
		Roster r  = xmppConnection.getRoster();
		// Sends a subscribe presence with the receipts extension for each contact whose code has
		// no roster entry; contacts already in the roster get nothing.
		for(Contacto contacto : app.getContactos()){
			String to = contacto.getCodigo();
			RosterEntry re = r.getEntry(to);
			if(re == null){
				serviceLog('e', TAG, to+" NO ESTÁ EN EL ROSTER");
				Presence presence = new Presence(Presence.Type.subscribe);
				presence.setTo(to);
				ReceiptsExtension receiptExt = new ReceiptsExtension();
				presence.addExtension(receiptExt);
				xmppConnection.sendPacket(presence);
			}
		}
	}
	//endregion

	//region Desconectar XMPP (Disable AlarmManager)
	public void desconectarXMPP(){
		desconectarXMPP(false);
	}
	public void desconectarXMPP(boolean disableAlarmManager){			
		// connecting is held true during teardown so the pass and conectarXMPP stand back.
		connecting = true;
		try {	
			if(xmppConnection != null){
				xmppConnection.disconnect();
				xmppConnection = null;
			}
			if (pingManager != null){
				pingManager.resetLastSucessfulPing();
				pingManager.disablePingFloodProtection();
			}	
			
			//Deshabilitar alarmManager
			if(disableAlarmManager){
				AlarmManager alarm = (AlarmManager)getSystemService(ALARM_SERVICE);									
				Intent intentAlarmOff = new Intent("com.fusiontic.cysavik.alarmtest");
				PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1, intentAlarmOff,PendingIntent.FLAG_CANCEL_CURRENT);
				alarm.cancel(pendingIntent);
				alarmOperation = null;
			}				
		} catch (Exception e) {
			ConnectorManager.notificarExcepcion(app, e, "XMPPService 512: ", false);
			serviceLog('e', TAG, "Not connected to server when disconnection in progress: " + e.toString());			
		} finally {
			connecting = false;
			reConnecting = false;
			// Nulling the ping manager makes the pass skip ping checks until the next login.
			pingManager = null;
		}				
	}
	//endregion
	
	//region Did receive presence
	private void didReceivePresence(Presence p){
		try{
			// Strips the resource: "user@host/res" becomes "user@host"; the user's own presences
			// are ignored.
			String codigo = p.getFrom().split("/")[0];
			ChadApplication app = ChadApplication.INSTANCE;
			String myCode = app.getUser_2().getCodigo();
			if (!codigo.equals(myCode)){
				boolean isDebugging=Connection.DEBUG_ENABLED;
				switch (p.getType()) {
				case available:
				case subscribed:					
					//si me aceptan
					app.updateContactoPresence(codigo, app.getResources().getString(R.string.com_fusiontic_enLinea));
					Intent i = new Intent(IntentConstants.CONTACT_STATUS_CHAT_UPDATED);
					i.putExtra("codigo", codigo);
					i.putExtra("status", 1);
					app.sendBroadcast(i);
					break;
				case subscribe:					
					//si quiere agregarme como contacto le acepto y le solicito que seamos amigos
					Presence s_subscribed = new Presence(Presence.Type.subscribed);
					s_subscribed.setTo(p.getFrom());
					xmppConnection.sendPacket(s_subscribed);		
					
					Presence s_subscribe = new Presence(Presence.Type.subscribe);
					s_subscribe.setTo(p.getFrom());
					ReceiptsExtension receiptExt = new ReceiptsExtension();
					s_subscribe.addExtension(receiptExt);
					xmppConnection.sendPacket(s_subscribe);
					
					app.updateContactoPresence(codigo, app.getResources().getString(R.string.com_fusiontic_enLinea));
					Intent i2 = new Intent(IntentConstants.CONTACT_STATUS_CHAT_UPDATED);
					i2.putExtra("codigo", codigo);
					i2.putExtra("status", 1);
					app.sendBroadcast(i2);
					break;
				case unsubscribed:
					//si no me acepta
					break;
				case unsubscribe:
					//si no quiere ser mi contacto
					break;
				case unavailable:
					app.updateContactoPresence(codigo, "");
					Intent i3 = new Intent(IntentConstants.CONTACT_STATUS_CHAT_UPDATED);
					i3.putExtra("codigo", codigo);
					i3.putExtra("status", 2);
					app.sendBroadcast(i3);
					break;
				case error:
					break;
				case estadoapp:
					app.updateContactoEstadoApp(p.getFrom().split("/")[0], p.getMessage());
					break;
				case useravatar:
					app.updateContactoAvatar(p.getFrom().split("/")[0], p.getMessage());
					break;
				default:
					// background has no case label here; it is matched by name and handled like
					// unavailable.
					if(p.getType().toString().equals("background")){
						app.updateContactoPresence(codigo, "");
						Intent i4 = new Intent(IntentConstants.CONTACT_STATUS_CHAT_UPDATED);
						i4.putExtra("codigo", codigo);
						i4.putExtra("status", 2);
						app.sendBroadcast(i4);
					}
				}
			}
		}catch(Exception ex){
			ConnectorManager.notificarExcepcion(app, ex, "XMPPService 608: ", false);
		}
	}
	//endregion

	//region Send Message
	public boolean sendReceipt(final Message message, final CommandManager.ACTION accion) throws NotYetConnectedException {
		return this.sendReceipt(message, accion, true);
	}
	/**
	 * Turns a received message into a receipt for its sender: swaps to and from without resources,
	 * sets the action and strips emisor, fechaEnvio and all bodies. From "a@h/r" to "b@h/x"
	 * becomes from "b@h" to "a@h"; a missing from falls back to the user's own code.
	 */
	public boolean sendReceipt(final Message message, final CommandManager.ACTION accion, boolean retry) throws NotYetConnectedException {
		try{
			if((xmppConnection == null || !isXMPPConnected()) && retry){
				try{
					// When offline this returns false at once and retries a single time 3000 ms
					// later.
					startXMPP();
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {					
						@Override
						public void run() {
							sendReceipt(message, accion, false);					
						}
					}, 3000);
					return false;
				}
				catch(Exception ex){
					return false;
				}
			}
			String to = message.getTo().split("/")[0];
			String from = message.getFrom() == null?app.getUser_2().getCodigo():message.getFrom();
			from = from.split("/")[0];
			
			message.setAccion(accion.toString());
			message.setFrom(to);
			message.setTo(from);			
			message.removeExtension(message.getExtension(EmisorExtension.getName()));
			message.removeExtension(message.getExtension(FechaEnvioExtension.getName()));
			Collection<Message.Body> cuerpo = message.getBodies();
			for (Message.Body body : cuerpo) {
				message.removeBody(body);
			}
			return sendMessage(message);
		}catch (Exception ex){
			ConnectorManager.notificarExcepcion(app, ex, "XMPPService 636: ", false);
			return false;
		}
	}
	//endregion

	@Override
	public void onDestroy() {
		// Disconnects without cancelling the alarm and drops the thread reference without
		// interrupting it.
		connecting = false;
		serviceLog('e', TAG, "DESCONECTAMOS 8");
		desconectarXMPP();
		serviceLog('e', TAG, "onDestroy");
		unregisterReceiver(internetListener);
		unregisterReceiver(alarmListener);
		reconnectionThread = null;
		super.onDestroy();
	}
	
	//region Envio de presence y message
	public void sendPresence(Presence.Type tipo){
		try{
			if (isXMPPConnected()){
				Presence presence = new Presence(tipo);
				ReceiptsExtension receiptExt = new ReceiptsExtension();
				presence.addExtension(receiptExt);
				xmppConnection.sendPacket(presence);
			}
		}catch(Exception ex){
			ConnectorManager.notificarExcepcion(app, ex, "XMPPService 891: ", false);
		}
	}
	
	/**
	 * Unlike sendPresence and sendStatus, this presence carries no receipts extension.
	 */
	public void sendPresenceWithMessage(Presence.Type tipo, String message){
		try{
			if (isXMPPConnected()){
				Presence presence = new Presence(tipo);
				presence.setMessage(message);
				xmppConnection.sendPacket(presence);
			}
		}catch(Exception ex){
			ConnectorManager.notificarExcepcion(app, ex, "XMPPService 891: ", false);
		}
	}
	
	public void sendStatus(String status){
		try{
			if (isXMPPConnected()){
				Presence presence = new Presence(Presence.Type.estadoapp);
				presence.setMessage(status);
				ReceiptsExtension receiptExt = new ReceiptsExtension();
				presence.addExtension(receiptExt);
				xmppConnection.sendPacket(presence);
			}
		}catch(Exception ex){
			ConnectorManager.notificarExcepcion(app, ex, "XMPPService 916: ", false);
		}
	}
	
	/**
	 * If not connected, blocks the calling thread 5000 ms once and gives up if still down;
	 * resetting countConnectTask makes the next alarm use the 10 s delay. True means the packet
	 * was handed to the connection.
	 */
	public boolean sendMessage(Message message){
		try{	
			if (!isXMPPConnected()) {
				countConnectTask = 0;
				Thread.currentThread();
				Thread.sleep(5000);
				if(!isXMPPConnected()){
					return false;
				}
			}
			message = fillMessage(message);
			xmppConnection.sendPacket(message);
		}catch(Exception ex){
			ConnectorManager.notificarExcepcion(app, ex, "XMPPService 968: ", false);
			return false;
		}
		return true;
	}
	
	/**
	 * A numeric packet ID is normalised into idMessage, e.g. "0042" gives "42"; a null or
	 * non-numeric one is replaced by idMessage. From is cleared, nick and emisor are added only
	 * when absent, and the fechaEnvio property is removed.
	 */
	private Message fillMessage(Message message){
		try{
			message.setFrom(null);

			if (message.getPacketID() != null){
				try{
					Integer id = Integer.parseInt(message.getPacketID());				
					message.setIdMessage(id.toString());
				}
				catch(NumberFormatException ex){
					message.setPacketID(message.getIdMessage());
				}
			}
			else{
				message.setPacketID(message.getIdMessage());
			}

			if (message.getExtension("nick") == null){
				Nick nick = new Nick(app.getUser_2().getNombre());
				message.addExtension(nick);
			}
			if(message.getExtension(EmisorExtension.getName()) == null){
				EmisorExtension emisor = new EmisorExtension();
				emisor.setValue(app.getUser_2().getCodigo());
				message.addExtension(emisor);	
			}

			String fechaEnvio = (String)message.getProperty("fechaEnvio");
			if(fechaEnvio != null){
				message.deleteProperty("fechaEnvio");
			}
		}
		catch(Exception ex){
			ConnectorManager.notificarExcepcion(app, ex, "XMPPService 1037: ", false);
		}
		return message;
	}
	/**
	 * Sends presences and messages to their handlers; other packet types are ignored.
	 */
	private final class CysaVikPacketListener implements PacketListener {
		@Override
		public void processPacket(Packet pack) {
			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(getClass().getName()));
			if(pack instanceof Presence){
				didReceivePresence((Presence) pack);
			}
			else if (pack instanceof Message) {
				didReceiveMessage((Message) pack);
			}
		}
		
		private void didReceiveMessage(Message message){
			try{
				message.setIdMessage(message.getPacketID());
				String accion = message.getAccion();
				Message.Type type = message.getType();
				// Normal and error messages are ignored; every other type goes on to the command
				// manager.
				switch(type){
					case normal:
						break;
					case error:
						break;
					default:
						String body = message.getBody();

						if(message.getFrom() != null && !"".equals(message.getFrom())){
							String codigo = message.getFrom().split("/")[0];
							Contacto c = app.getContacto(codigo);					
							// A message from a contact marked disconnected marks it connected and
							// broadcasts status 1 before the command runs.
							if(c != null && c.getEstadoConexion() != null && c.getEstadoConexion().equals(app.getResources().getString(R.string.disconnected))){
								app.updateContactoPresence(codigo, app.getResources().getString(R.string.connected));
								Intent i = new Intent(IntentConstants.CONTACT_STATUS_CHAT_UPDATED);
								i.putExtra("codigo", codigo);
								i.putExtra("status", 1);
								app.sendBroadcast(i);
							}
							Object data[] = {INSTANCE, message};
							XMPPCommandManager xmppCommandManager = new XMPPCommandManager(INSTANCE, data);		
							xmppCommandManager.init(ACTION.getEnum(accion));
							xmppCommandManager.execute();
						}
						else{
							// Messages without a sender are reported as text and not executed.
							ConnectorManager.notificarTexto(ChadApplication.INSTANCE, "XMPPService, Se ha recibido un mensaje sin From: "+message.toXML(), false);
						}
						break;
				}
			}catch(Exception ex){
				ConnectorManager.notificarExcepcion(app, ex, ""+message.toXML(), false);
			}
		}
	}
	//endregion

	//region Log
	private void serviceLog(char typeLog, String tag, String msg){
		// xmppDebug starts false and nothing here sets it, so nothing is logged; the letter picks
		// the level, and any other letter logs verbose.
		if(xmppDebug){
			switch(typeLog){
			case 'd':
				C2WLog.d(tag, msg);
				break;
			case 'i':
				C2WLog.i(tag, msg);
				break;
			case 'w':
				C2WLog.w(tag, msg);
				break;
			case 'e':
				C2WLog.e(tag, msg);
				break;
			default:
				C2WLog.v(tag, msg);
				break;					
			}
		}
	}
	//endregion
	public void sendMessageBroadcast(String text){
		Message xmppMessage = new Message();
		xmppMessage.setAccion(ACTION.ACTION_XMPP_CHANGE_AVATAR.toString());
		xmppMessage.setType(Message.Type.broadcastroster);
		xmppMessage.setIdMessage("-52");
	}
}
