/*
 * Acts as the process-wide hub for the messaging client. On creation it loads the stored user and,
 * for a registered user, the contacts and chats from the database into in-memory maps; it then
 * seeds the unread-chat list, starts the XMPP and local services, prepares the media folders and
 * initialises image loading and the SDK. Other components reach it through the static INSTANCE
 * field for lookups and for notifications. Notifications go to the status bar when the app is
 * hidden, and otherwise to a sliding in-app banner or an alert dialog. It also schedules
 * connection sleep and wake-up through shared static alarm fields. The unread list is guarded by
 * synchronizing on the list itself.
 */
package com.cysavik.CysaVik;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.cysavik.CysaVik.base.entity.C2WBean;
import com.cysavik.CysaVik.base.entity.CodEmbajador;
import com.cysavik.CysaVik.base.entity.Contacto;
import com.cysavik.CysaVik.base.entity.Conversacion;
import com.cysavik.CysaVik.base.entity.EstadosPago;
import com.cysavik.CysaVik.base.entity.Fundacion;
import com.cysavik.CysaVik.base.entity.Mensaje;
import com.cysavik.CysaVik.base.entity.Pais;
import com.cysavik.CysaVik.base.entity.Setting;
import com.cysavik.CysaVik.base.entity.Usuario;
import com.cysavik.CysaVik.commands.WSCommandManager;
import com.cysavik.CysaVik.commands.base.CommandManager;
import com.cysavik.CysaVik.constants.AppConstants;
import com.cysavik.CysaVik.constants.IntentConstants;
import com.cysavik.CysaVik.emoji.Emoji;
import com.cysavik.CysaVik.fragment.ChadsFragment;
import com.cysavik.CysaVik.manager.ConnectorManager;
import com.cysavik.CysaVik.service.ChadService;
import com.cysavik.CysaVik.service.DBManager;
import com.cysavik.CysaVik.service.MapperManager;
import com.cysavik.CysaVik.service.XMPPService;
import com.cysavik.CysaVik.utils.AndroidUtils;
import com.cysavik.CysaVik.utils.AppUtils;
import com.cysavik.CysaVik.utils.C2WLog;
import com.cysavik.CysaVik.utils.DateUtils;
import com.cysavik.CysaVik.utils.DownloadUtils;
import com.cysavik.CysaVik.utils.FileUtils;
import com.cysavik.CysaVik.utils.ImageUtils;
import com.cysavik.CysaVik.utils.ScalingUtilities;
import com.cysavik.c2wsdk.beans.UserSdk;
import com.cysavik.c2wsdk.sdk.C2WSDK;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoderC2W;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayerC2W;
import com.splunk.mint.Mint;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ChadApplication extends Application {
	
	/**
	 * Used only for the android Log calls in isServiceRunning; the other logging goes through
	 * C2WLog with TAG_CUSTOM.
	 */
	private static final String TAG = "CysaVik-ChadApplication";
	
	private DBManager dbManager;

	/**
	 * Contacts keyed by their code (the jid). onCreate replaces this map with the database result,
	 * and addContact inserts by getCodigo.
	 */
	private HashMap<String, Contacto> hshContactos;
	/**
	 * Contacts keyed by Contacto.getId. It is built once in onCreate from hshContactos by
	 * loadIdContactos, and addContact does not update it.
	 */
	private HashMap<Integer, Contacto> hshIdContactos;
	/**
	 * Conversations keyed by their code string, which is what getConversacion(String) and the
	 * unread list use.
	 */
	private HashMap<String, Conversacion> hshConv;
	
	/**
	 * Id of the single status-bar notification that summarises chat messages; prepareWakeUp
	 * cancels it and updateNotificationBar replaces it.
	 */
	public static final int NOTIFICATION_ID = 10001;
	/**
	 * Default id used by sendMessageNotification(String), so payment messages sit apart from the
	 * chat summary and survive a wake-up cleanup.
	 */
	public static final int NOTIFICATION_PAY_ID = 10002;
	public static final int NOTIFICATION_SDK_ID = 10003;
	
	private Usuario user;
	private static final String TAG_CUSTOM = "CysaVik-ChadApplication";
	/**
	 * Set as the first step of onCreate. The static helpers dereference it, so they must not run
	 * before the Application is created.
	 */
	public static ChadApplication INSTANCE;
	
	public static int debug = 0;
	/**
	 * Set to 1 only when the "debugTestFlight" preference is true; it decides whether onCreate
	 * starts the crash-reporting session.
	 */
	public static int debugBugsense = 0;
	
	public static int referreralEmbajador = -1;
	
	/**
	 * Code of the conversation currently open. Notifications compare against it so that messages
	 * in the open chat are not marked unread; null means no chat is open.
	 */
	private String codigoConv;
	
	/**
	 * Codes of conversations with unread messages. The contains checks before each add keep it
	 * free of duplicates, and every path that reads and updates it together synchronizes on the
	 * list itself.
	 */
	private ArrayList<String> unreadenChads = new ArrayList<>();
	
	/**
	 * Draft text per conversation id. getHshTextToSend hands it out once and removes it.
	 */
	public HashMap<Integer, String> hshTextToSend;
	
	public HashMap<String, Long> downloadingIds = new HashMap<>();
	
	public static boolean needEvents;
	
	public ArrayList<Fundacion> fundaciones;
	
	public String getCodigoConv() {
		return codigoConv;
	}
	/**
	 * Opening a conversation clears it from the unread list under the list lock, so unread counts
	 * drop as soon as the chat is shown.
	 */
	public void setCodigoConv(String codigoConv) {
		this.codigoConv = codigoConv;
		
		// Se limpia de las sin leer la conversacion que se reciba por parametro
		synchronized (this.unreadenChads) {
			// remove receives a String here, so the remove(Object) overload runs and deletes by
			// value rather than by index.
			if (this.unreadenChads.contains(codigoConv)) {
				this.unreadenChads.remove(codigoConv);
			}
		}
	}
	/**
	 * Looks up by numeric id in the id map. Contacts added after onCreate through addContact are
	 * only reachable through the code overload.
	 */
	public Contacto getContacto(Integer id) {
		return hshIdContactos.get(id);
	}
	
	public Contacto getContacto(String codigo) {
		return hshContactos.get(codigo);
	}
	
	public Usuario getUser_2() {
		return this.user;
	}
	
	public void setUser(Usuario user)
	{
		this.user = user;
	}
	
	/**
	 * Builds a new Contacto for the logged-in user on each call, named with the "you" string, so
	 * the user can be listed alongside contacts. It is not stored in either map, and it returns
	 * null when there is no user.
	 */
	public Contacto getUserContacto()
	{
		if (this.getUser_2() == null)
			return null;
		
		Contacto contacto = new Contacto();
		contacto.setJid(this.getUser_2().getCodigo());
		contacto.setNombre(getResources().getString(R.string.group_list_you));
		contacto.setTelefono(this.getUser_2().getUserPhone());
		contacto.setPhoneLabel(getResources().getString(R.string.com_fusiontic_movil));
		contacto.setIdContacto(this.getUser_2().getId());
		contacto.setPersonId(this.getUser_2().getPersonId());
		contacto.setAvatar(this.getUser_2().getAvatar());
		
		return contacto;
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
	}
	
	/**
	 * Empties the three maps and drops the user. The unread list and codigoConv are left as they
	 * are.
	 */
	public void clearData() {
		this.hshContactos.clear();
		this.hshIdContactos.clear();
		this.hshConv.clear();
		this.user = null;
	}
	
	/**
	 * Registered by the activity itself; deleteConversacion uses it to refresh the badge only when
	 * it is non-null.
	 */
	private MainActivity mainActivity;
	private SettingsActivity settingsActivity;

	public MainActivity getMainActivity() {
		return mainActivity;
	}
	public void setMainActivity(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}
	public SettingsActivity getSettingsActivity() {
		return settingsActivity;
	}
	public void setSettingsActivity(SettingsActivity settingsActivity) {
		this.settingsActivity = settingsActivity;
	} 
	
	/**
	 * The order matters. INSTANCE is set first because configMediaFolders and the crash reporter
	 * read it. The maps are created before any database load, so the getters and clearData work
	 * for an unregistered user. Services start before the folders and the SDK, and the tracker map
	 * must exist before getTracker is called.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		ChadApplication.INSTANCE = this;
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ChadApplication.INSTANCE);
			boolean testFlight = prefs.getBoolean("debugTestFlight", false);
			if (testFlight == true) {
				ChadApplication.debugBugsense = 1;
			} else {
				ChadApplication.debugBugsense = 0;
			}
			
			if (ChadApplication.debugBugsense == 1) {
				initBugsense();
			}
		} catch (Exception e) {
			ConnectorManager.notificarExcepcion(e);
		}
		
		// Resets the banner guard for the new process. The Handler binds to the looper of the
		// calling thread, which is the main thread in Application.onCreate, so the banner's
		// dismiss timer runs on the UI thread.
		isAnimatingNotification = false;
		setNeedAlertUpdateApp(0);
		handlerNotification = new Handler();
		
		dbManager = DBManager.getInstance();

		hshContactos = new HashMap<String, Contacto>();
		hshIdContactos = new HashMap<Integer, Contacto>();
		hshConv = new HashMap<String, Conversacion>();
		hshTextToSend = new HashMap<Integer, String>();
		fundaciones = new ArrayList<>();

		// Returns the stored user, or null when none exists yet; most of the user-dependent code
		// below checks for null.
		user = dbManager.validateUser();

		//If the User is already registered load all contact, if is not then is not necessary
		if(user != null && user.getRegistrado().equals("1")) {
			this.hshContactos = dbManager.readContactos();

			// Must follow the contact load, because it indexes the map that was just read from the
			// database.
			this.hshIdContactos = this.loadIdContactos();

			this.hshConv = dbManager.readChats();
			// Seeds the unread list from each chat's stored counter. For example, a chat whose
			// getNumMensajesSinLeer is "3" is added, and one with "0" is not.
			Set<String> keys = this.hshConv.keySet();
			Iterator<String> it = keys.iterator();
			while (it.hasNext()) {
				String key = it.next();
				if (key != null) {
					Conversacion conv = this.getConversacion(key);
					if (conv != null) {
						if (Integer.parseInt(conv.getNumMensajesSinLeer()) != 0) {
							if (!this.unreadenChads.contains(key)) {
								this.unreadenChads.add(key);
							}
						}
					}
				}
			}

		}
		
		startServices();
		this.createFolders();
		
		try {
			// The server-side parameter CAN_SLEEP_SERVER enables sleeping only when it is exactly
			// "1"; any other value, or any failure reading it, disables it.
			String param = dbManager.getParametroValue(AppConstants.PARAMETRO.CAN_SLEEP_SERVER.ordinal());
			ChadApplication.setCanSleepServer(("1".equals(param) ? true : false));
		} catch (Exception e) {
			ChadApplication.setCanSleepServer(false);
			ConnectorManager.notificarExcepcion(this, e);
		}
		
		// Get tracker.
		mTrackers = new HashMap<TrackerName, Tracker>();

		initImageLoader(getApplicationContext());

		initSDK();
	}
	
	/**
	 * Starts the crash-reporting session and, when a user exists, attaches the user's phone number
	 * as the identifier so reports can be grouped per user.
	 */
	public void initBugsense() {
		Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
		if (this.getUser_2() != null) {
			Mint.setUserIdentifier(this.getUser_2().getUserPhone());
		}
	}

	public void closeBugSense() {
		Mint.closeSession(this);
	}
	
	/**
	 * The app is registered with the SDK on every start, but campaigns are only requested for a
	 * registered user, whose data initUserSDK copies.
	 */
	public void initSDK() {
		C2WSDK.registerApp(this);
		if (user != null && "1".equals(user.getRegistrado())) {
			C2WSDK.updateCampaigns(initUserSDK());
		}
	}
	
	public void isInApp(boolean value) {
		C2WSDK.isInApp(value);
	}

	/**
	 * Copies the id, phone, registration flag and sequential id from the current user. It returns
	 * null when there is no user, so callers must handle null.
	 */
	public UserSdk initUserSDK() {
		UserSdk uSDK = null;
		if (user != null) {
			uSDK = new UserSdk();
			
			uSDK.setUserId(user.getId());
			uSDK.setUserPhone(user.getUserPhone());
			uSDK.setRegistrado(user.getRegistrado());
			uSDK.setSequentialId(user.getSequentialId());
		}
		
		return uSDK;
	}
	
	/**
	 * Initialize ImageLoader configuration.
	 */
	public static void initImageLoader(Context context) {
		// Defaults for every image display: the default avatar is shown while loading, for an
		// empty URI and on failure. Images are cached in memory only, rounded by the displayer,
		// and decoded as RGB_565, which takes 2 bytes per pixel instead of the 4 of ARGB_8888.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.avatar_defecto)
				.showImageForEmptyUri(R.drawable.avatar_defecto)
				.showImageOnFail(R.drawable.avatar_defecto)
				.cacheInMemory(true)
				.cacheOnDisk(false)
				.considerExifParams(true)
				.displayer(new RoundedBitmapDisplayerC2W(1000))
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		
		// Two low-priority loader threads with LIFO order, so the most recently requested images
		// (usually the rows on screen) load first. The weak memory cache lets the garbage
		// collector reclaim bitmaps under pressure.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.imageDecoder(new BaseImageDecoderC2W(false))
				.defaultDisplayImageOptions(defaultOptions)
				.threadPoolSize(2)
				.memoryCache(new WeakMemoryCache())
				.build();
		
		// Must run before any ImageLoader display call; onCreate calls it once for the whole
		// process.
		ImageLoader.getInstance().init(config);
	}
	
	// Funciones para el control de los usuarios que se crean
	private HashMap<Integer, Contacto> loadIdContactos(){
		HashMap<Integer, Contacto> lIdsCon = new HashMap<Integer, Contacto> ();
		Collection<Contacto> lCont = this.hshContactos.values();
		for (Contacto contacto : lCont) {
			lIdsCon.put(contacto.getId(), contacto);
		}
		return lIdsCon;
	}
	// FIN Funciones para el control de los usuarios que se crean
	
	private void createFolders() {
		if (!AppConstants.FILE_THUMB.exists()) {
			AppConstants.FILE_THUMB.mkdirs();
		}
		if (!AppConstants.FILE_IMAGE.exists()) {
			AppConstants.FILE_IMAGE.mkdirs();
		}
		if (!AppConstants.FILE_VIDEO.exists()) {
			AppConstants.FILE_VIDEO.mkdirs();
		}
		if (!AppConstants.FILE_AVATAR.exists()) {
			AppConstants.FILE_AVATAR.mkdirs();
		}
		if (!AppConstants.FILE_AUDIO.exists()) {
			AppConstants.FILE_AUDIO.mkdirs();
		}
		
		configMediaFolders();
		
	}
	
	/**
	 * Thumbnails, avatars and audio are always hidden from the gallery. Images and videos follow
	 * the "show_image_gallery" preference, which defaults to true. The method is static and reads
	 * INSTANCE, so it can be re-run after that preference changes; failures are only logged.
	 */
	public static void configMediaFolders() { 
		AppUtils.hideMediaFolder(AppConstants.FILE_THUMB);
		AppUtils.hideMediaFolder(AppConstants.FILE_AVATAR); 
		AppUtils.hideMediaFolder(AppConstants.FILE_AUDIO);
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(INSTANCE);
			boolean showImageGallery = prefs.getBoolean("show_image_gallery", true);
			if (showImageGallery == true) {
				AppUtils.showMediaFolder(AppConstants.FILE_IMAGE);
				AppUtils.showMediaFolder(AppConstants.FILE_VIDEO);
			} else {
				AppUtils.hideMediaFolder(AppConstants.FILE_IMAGE);
				AppUtils.hideMediaFolder(AppConstants.FILE_VIDEO);
			}
		} catch (Exception e) {
			C2WLog.e(TAG_CUSTOM, "Error: " + e.getMessage() + " --- " + e.toString());
		}
	}
	
	/**
	 * Local half of the sleep permission; canSleep() also requires the server flag below.
	 */
	private static boolean canSleep = false;
	private static boolean canSleepServer = false;

	/**
	 * Both flags must be true. For example, server true and local false gives false, so
	 * prepareSleepOff does nothing.
	 */
	public static boolean canSleep() {
		return ChadApplication.canSleepServer() && canSleep;
	}

	public static void setCanSleep(boolean canSleep) {
		ChadApplication.canSleep = canSleep;
	}

	public static boolean canSleepServer() {
		return ChadApplication.canSleepServer;
	}

	public static void setCanSleepServer(boolean canSleepServer) {
		ChadApplication.canSleepServer = canSleepServer;
	}
	
	/**
	 * Alarm manager and pending intent shared by prepareSleepOff and cancelSleepOff. Cancelling
	 * nulls both, so they are rebuilt on the next prepare.
	 */
	private static AlarmManager sleepOffAlarm;
	private static PendingIntent sleepOffIntent;
	
	/**
	 * Schedules the connection to sleep 2 minutes (1000*60*2 = 120000 ms) after the call, but only
	 * when a user exists and sleeping is allowed. While the database reports pending messages, it
	 * re-checks every 10 seconds until none remain.
	 */
	public static void prepareSleepOff() {
		if (ChadApplication.INSTANCE.getUser_2() != null && ChadApplication.canSleep()) {
			
			if (DBManager.getInstance().isMensajesPendientes(ChadApplication.INSTANCE.getUser_2().getId())) {
				// There are pending messages, so don't kill the connection now
				
				C2WLog.i(TAG_CUSTOM, "Not available to sleep yet");
				
				// Each retry creates a new Timer with its own background thread, which runs the
				// check once after 10000 ms.
				Timer timerPrepareSleep = new Timer();
		        TimerTask timerTaskPrepareSleep = new TimerTask() {
		            public void run() {
		            	ChadApplication.prepareSleepOff();
		            }
		        };
		        timerPrepareSleep.schedule(timerTaskPrepareSleep, 10000); // Pass the Task and the time period
			} else {
				// Fetched lazily so that there is a non-null object to synchronize on below.
				if (ChadApplication.sleepOffAlarm == null) {
					ChadApplication.sleepOffAlarm = (AlarmManager) ChadApplication.INSTANCE.getSystemService(Context.ALARM_SERVICE);
				}
				
				// Cancelling first means only the latest request stays scheduled. cancelSleepOff
				// nulls sleepOffAlarm, which is why the manager is fetched again before set.
				synchronized (ChadApplication.sleepOffAlarm) {
					// cancel existing alarms
					cancelSleepOff();
					
					C2WLog.i(TAG_CUSTOM, "Preparing connection to sleep");
					
					// The alarm fires this broadcast action rather than calling a method, so
					// whatever receives "com.fusiontic.cysavik.sleepOff" performs the actual
					// sleep.
					ChadApplication.sleepOffIntent = PendingIntent.getBroadcast(ChadApplication.INSTANCE, 0, new Intent("com.fusiontic.cysavik.sleepOff"), 0);
					
					if (ChadApplication.sleepOffAlarm == null) {
						ChadApplication.sleepOffAlarm = (AlarmManager) ChadApplication.INSTANCE.getSystemService(Context.ALARM_SERVICE);
					}
					// ELAPSED_REALTIME does not wake the device; if the device is asleep at the
					// due time, the broadcast is delivered when it next wakes.
					ChadApplication.sleepOffAlarm.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + (1000 * 60 * 2), ChadApplication.sleepOffIntent);
				}
			}
		}
	}
	
	/**
	 * Cancels the pending sleep alarm and clears both fields so that the next prepareSleepOff
	 * builds new ones. Any Throwable is reported instead of propagated, so wake-up continues.
	 */
	private static void cancelSleepOff() {
		try {
			if (ChadApplication.sleepOffAlarm != null) {
				
				synchronized (ChadApplication.sleepOffAlarm) {
					if (ChadApplication.sleepOffAlarm != null && ChadApplication.sleepOffIntent != null) {
						ChadApplication.sleepOffAlarm.cancel(ChadApplication.sleepOffIntent);
						
						ChadApplication.sleepOffAlarm = null;
						ChadApplication.sleepOffIntent = null;
					}
				}
			}
			
			C2WLog.i(TAG_CUSTOM, "Gingering up connection");
		} catch (Throwable t) {
			ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, t);
		}
	}
	
	/**
	 * Wake-up without resetting the XMPP reconnection counter, but still clearing the chat
	 * notification.
	 */
	public static void prepareWakeUp() {
		ChadApplication.prepareWakeUp(false);
	}
	
	/**
	 * Same as the full overload with cleanNotifications set to true.
	 */
	public static void prepareWakeUp(boolean reiniciarCuentaValidacionXmpp) {
		ChadApplication.prepareWakeUp(reiniciarCuentaValidacionXmpp, true);
	}
	
	/**
	 * Activate the connection with the service or reconnect if is necessary. Also see if is necessary reset the counter to reconnection.
	 * @param reiniciarCuentaValidacionXmpp
	 * @param cleanNotifications
	 */
	public static void prepareWakeUp(boolean reiniciarCuentaValidacionXmpp, boolean cleanNotifications) {
		// The sleep alarm is cancelled before the services restart, so an earlier alarm cannot
		// disconnect the connection that is being restored.
		ChadApplication.cancelSleepOff();
		ChadApplication.INSTANCE.startServices(reiniciarCuentaValidacionXmpp);
		
		// Clean all notifications
		if (cleanNotifications) {
			NotificationManager nManager = (NotificationManager) ChadApplication.INSTANCE.getSystemService(Context.NOTIFICATION_SERVICE);
			// Only the chat summary notification is cancelled; the payment and SDK notifications
			// keep their own ids.
			nManager.cancel(ChadApplication.NOTIFICATION_ID);
		}
	}
	
	/**
	 * Disconnects XMPP on a new thread so the caller is not blocked by the network teardown. If
	 * the XMPP service has not been created, nothing happens.
	 */
	public static void runSleepOff() {
		C2WLog.i(TAG_CUSTOM, "Run sleep");
		
		if (XMPPService.INSTANCE != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					C2WLog.i(TAG_CUSTOM, "Run sleep xmppservice stop");
					
					XMPPService.INSTANCE.desconectarXMPP(true);
				}
			}).start();
		}
	}

	/**
	 * Time of the last sound or vibration; needPlay uses it to allow at most one every 2 seconds.
	 */
	private long timeFromVibrator;
	
	public void startServices() {
		startServices(false);
	}
	
	/**
	 * Validates that service chad and xmppservice are running and run
	 * @param reiniciarCuentaValidacionXmpp
	 */
	public void startServices(boolean reiniciarCuentaValidacionXmpp) {
		// xmpp
		
		if (!isServiceRunning(XMPPService.class) || XMPPService.INSTANCE == null) {
			// Siempre se vuelve a lanzar por si hubiera algun problema
			// Por si se estan llamando a los servicios de Xmpp cambios
			// que se necesitan adquirir en la ejecución  
			stopService(new Intent(this, XMPPService.class));
			startService(new Intent(this, XMPPService.class));
		}
		
		if (XMPPService.INSTANCE != null) {
			if (reiniciarCuentaValidacionXmpp == true) {
				// Zeroing countConnectTask on request lets a user-triggered wake-up start the
				// reconnection counting from scratch.
				XMPPService.INSTANCE.countConnectTask = 0;
			}

			XMPPService.INSTANCE.startXMPP();
		}
		
		// local service
		
		if (!isServiceRunning(ChadService.class) || ChadService.INSTANCE == null) {
			stopService(new Intent(this, ChadService.class));
			startService(new Intent(this, ChadService.class));
		}
		
		if (ChadService.INSTANCE != null) {
			ChadService cs = ChadService.INSTANCE;
			cs.validateReceivers();
		}
	}
	
	/**
	 * Check if the service is running actually in the system
	 * @param cl
	 * @return
	 */
	private boolean isServiceRunning(Class cl) {
		boolean isRunning = false;

		try {
	
			ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
			for (ActivityManager.RunningServiceInfo service : services) {
				if (service.service.getClassName().equals(cl.getName())) {
					isRunning = true;
					break;
				}
			}
			Log.i(TAG, "Service " + cl.getName() + ((isRunning == true) ? " is running" : "is NOT running"));

		} catch (Exception e) {
			Log.e(TAG, "checkServiceRunning: " + e.getMessage());
		}

		return isRunning;
	}
	
	/**
	 * True only when there is an active network that is both connected and available; any
	 * Throwable from the query counts as offline.
	 */
	public boolean isInternet(){
		boolean isConn = false;

		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connManager != null) {
			try {
				isConn = connManager.getActiveNetworkInfo() != null && connManager.getActiveNetworkInfo().isConnected() && connManager.getActiveNetworkInfo().isAvailable();
			} catch (Throwable t) {
				isConn = false;
			}
		}
		
		return isConn;
	}

	/**
	 * Updates presence and the connection time in memory only, with no database write or
	 * broadcast. A sender that is not a known contact is ignored.
	 */
	public void updateContactoPresence(String from, String status) {
		Contacto c = this.getContacto(from);
		if (c != null) {
			c.setEstadoConexion(status);
			c.setFechaConexion(DateUtils.getCurrentTimeDB());
		}
	}
	
	/**
	 * Unlike the presence update, this also persists the contact and broadcasts
	 * CONTACT_STATUS_APP_UPDATED with the code and status, so open screens can refresh.
	 */
	public void updateContactoEstadoApp(String from, String status) {
		Contacto c = this.getContacto(from);
		if (c != null) {
			c.setEstadoApp(status);
			c.setFechaConexion(DateUtils.getCurrentTimeDB());
			
			DBManager dbManager = DBManager.getInstance();
			dbManager.updateEstadoContacto(c);
			
			Intent i = new Intent(IntentConstants.CONTACT_STATUS_APP_UPDATED);
			i.putExtra("codigo", c.getCodigo());
			i.putExtra("status", status);
			sendBroadcast(i);
		}
	}
	
	/**
	 * Acts only when the avatar name differs from the stored one. It downloads the image, shrinks
	 * files over 100000 bytes, stores the new name in memory and in the database, and broadcasts
	 * CONTACT_AVATAR_APP_UPDATED. If the download returns null, the contact keeps its old name, so
	 * a later call with the same name tries again.
	 */
	public void updateContactoAvatar(String from, String avatarName) {
		try {
			Contacto co = this.getContacto(from);
			if (co != null && avatarName != null && !avatarName.equals(co.getAvatar())) {

				// Downloading image into common path
				File imgFile = DownloadUtils.dContactAvatar(co, avatarName);
				if (imgFile != null) {
					if (imgFile != null && imgFile.exists()) {
						// More than 100kb of size
						if (imgFile.length() > 100000) {
							this.updateSizeAvatar(imgFile);
						}
					}

					co.setAvatar(avatarName);
					DBManager.getInstance().addContact(co);
					ImageUtils.removeImageFile(imgFile.getAbsolutePath());

					Intent i = new Intent(IntentConstants.CONTACT_AVATAR_APP_UPDATED);
					i.putExtra("codigo", co.getCodigo());
					sendBroadcast(i);
				}
			}
		} catch (Exception e_auc) {
			ConnectorManager.notificarExcepcion(this, e_auc, "Error actualizando avatar del contacto");
		}
	}
	
	/**
	 * Walks the avatar folder and re-encodes every regular file larger than 100000 bytes (about 97
	 * KB); subdirectories are skipped, and errors are only logged.
	 */
	private void updateSizeAvatars() {
		try {
			String pathTmpDir = AppConstants.FILE_AVATAR.getAbsolutePath();
			
			 File dir = new File(pathTmpDir);
		        if (dir.exists()) {
		        	File[] files = dir.listFiles();
		        	for (int i = 0; i < files.length; i++)
		        	{
		            	File file = files[i];
		            	if (!file.isDirectory()) {
		            		C2WLog.d(TAG_CUSTOM, "File: " + file.getName() + ". Length: " + file.length() + ". Length KB: " + file.length()/1024);
		            		if (file.length() > 100000) { // Más de 100kb
		            			this.updateSizeAvatar(file);
		            		}
		            	}
		            }
		        }
		        
		} catch (Exception e_uspa) {
			C2WLog.e(TAG_CUSTOM, "Error updating avatars " + e_uspa.getMessage() + " " + e_uspa.toString());
		}
	}
	
	/**
	 * Decodes the image into a temporary file capped at 640x640 px, copies it over the original
	 * and drops the cached bitmap for that file. It then deletes avatar_tmp.jpg from the avatar
	 * folder. If any step throws, the remaining steps are skipped and the error is only logged.
	 */
	public void updateSizeAvatar(File file) {
		try {
			String tmpFile = ScalingUtilities.decodeFile(file.getAbsolutePath(), 640, 640); // Decodificar la imagen a 640px
			FileUtils.copyFile(new File(tmpFile), new File(file.getAbsolutePath()));
			
			File f = new File(file.getAbsolutePath());
			C2WLog.d(TAG_CUSTOM, "File modificado: " + f.getName() + ". Length: " + f.length() + ". Length KB: " + f.length()/1024);
			AndroidUtils.removeContactBitmap(file);
	
			// Borrar fichero tmp
			String pathTmpDir = AppConstants.FILE_AVATAR.getAbsolutePath();
			String nameTmpFile = "avatar_tmp";
			String pathTmpFile = pathTmpDir + File.separator + nameTmpFile + ".jpg";
			File fTmp = new File(pathTmpFile);
			if (fTmp.exists()) {
				fTmp.delete();
			}
		} catch (Exception e_uspa) {
			C2WLog.e(TAG_CUSTOM, "Error updating avatars " + e_uspa.getMessage() + " " + e_uspa.toString());
		}
	}
	
	public Conversacion getConversacion(int idConv) {
		return this.hshConv.get(idConv);
	}
	
	public Conversacion getConversacion(String codigoConv) {
		return this.hshConv.get(codigoConv);
	}
	
	/**
	 * Only the code map is updated; hshIdContactos keeps its onCreate contents.
	 */
	public void addContact(Contacto c) {
		this.hshContactos.put(c.getCodigo(), c);
	}
	
	public void addConversacion(Conversacion conversacion) {
		this.hshConv.put(conversacion.getCodigo(), conversacion);
	}
	
	/**
	 * Requires a conversation and a text, and does nothing when its notifications are disabled.
	 * The chat is marked unread unless it is the open one and the app is visible. A hidden app
	 * gets a system notification under NOTIFICATION_ID; a visible one gets the in-app banner
	 * titled with the app name.
	 */
	public synchronized void showNotificationMessage(Conversacion c, String textMessage) {
		if (textMessage == null || c == null) {
			return;
		}

		boolean canNotification = this.canPlayNotificationForConv(c);
		
		if (canNotification == true) {
			
			synchronized (this.unreadenChads) {
				try {
					if ((this.isApplicationHidden() == true) ||
							codigoConv == null ||
							(!c.getCodigo().equals(codigoConv))) {
						if (!this.unreadenChads.contains(c.getCodigo())) {
							this.unreadenChads.add(c.getCodigo());
						}
					}
					
					if (this.isApplicationHidden() == true) {
						sendMessageNotification(textMessage, NOTIFICATION_ID);
					} else {
						showLocalNotification(c, null, null, getString(R.string.app_name), textMessage);
					}
				} catch (Exception e_nse) {
					ConnectorManager.notificarExcepcion(e_nse);
				}
			}
		}
	}

	/**
	 * Does nothing while RegisterActivity is in front. It marks the chat unread, decides on
	 * vibration, and then either rebuilds the status-bar summary (app hidden) or vibrates and
	 * shows a banner for a chat other than the open one.
	 */
	public synchronized void updateNotifications(Conversacion c, Mensaje m) {
		synchronized (this.unreadenChads) {
			try {
				if (this.currentActivity == null || this.currentActivity.getClass() != RegisterActivity.class) {
					if ((this.isApplicationHidden() == true) ||
						codigoConv == null ||
						(!c.getCodigo().equals(codigoConv))) {
						if (!this.unreadenChads.contains(c.getCodigo())) {
							this.unreadenChads.add(c.getCodigo());
						}
					}
					
					// Comprobar si hay que reproducir la alerta del mensaje por grupo
					boolean canVibrate = true;
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					if (c != null && c.getTipo() == Conversacion.TIPO.GRUPO) {
						int valorVibrate = 1;
						String valVibrate = c.getAlertsVibrate();
						if (valVibrate != null) {
							valorVibrate = Integer.parseInt(valVibrate);
						}
						
						int valor = 0;
						String val = c.getAlerts();
						if (val != null) {
							valor = Integer.parseInt(val);
						}
						if (valor > 0) { // No silenciado
							if (valorVibrate != 1) { // No vibracion
								canVibrate = false;
							}
						} else {
							int notifGroups = preferences.getInt("notifGroupsVibracion", 2); // 0 = desactivadas, 1= Si no hay sonido, 2= Siempre vibración
							if (notifGroups == 0) {
								canVibrate = false;
							}
						}
					} else if (c != null && c.getTipo() == Conversacion.TIPO.PRIVADO) {
						// Comprobar silencio por preferencias de notificaciones de chats individuales
						int notifIndividuals = preferences.getInt("notifIndividualsVibracion", 2); // 0 = desactivadas, 1= Si no hay sonido, 2= Siempre vibración
						if (notifIndividuals == 0) {
							canVibrate = false;
						}
					}
					
					// When hidden, the conversation is treated as a group purely by the group
					// suffix of its code.
					if (this.isApplicationHidden() == true) {
						boolean isGroup = false;
						if (c.getCodigo().endsWith("@groups.messaging.example")) {
							isGroup = true;
						}
						updateNotificationBar(isGroup, c, m, canVibrate);
					} else {
						boolean canNotification = this.canPlayNotificationForConv(c);
						
						if (canNotification == true) {
							AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
							am.getRingerMode();
							
							// needPlay limits vibration to once per 2 seconds, so a burst of
							// messages vibrates only once.
							if (this.needPlay() == true) {
								if (canVibrate) {
									Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
									vibrator.vibrate(100);
								}
							}
							
							// In a group the banner shows the message sender's contact; in a
							// private chat it shows the contact whose code is the conversation
							// code.
							if (!c.getCodigo().equals(codigoConv)) {
								Contacto contacto;
					    		if (c.getTipo().equals(Conversacion.TIPO.GRUPO)) {
					    			contacto = getContacto(m.getEmisor());
					    		} else {
					    			contacto = getContacto(c.getCodigo());
					    		}
								showLocalNotification(c, contacto, m);
							}
						}
					}
				}
			} catch (Exception e_nme) {
				C2WLog.d(TAG_CUSTOM, "Error sending notification: " + e_nme.getMessage());
			}
		}
	}
	
	/**
	 * Groups use their own alerts value first: "2" blocks, "1" allows whatever the preferences
	 * say, and anything else (null becomes -1) defers to "notifGroups". Private chats use only
	 * "notifIndividuals". Preference value 0 blocks, and 1 or 2 allow. For example, a group with
	 * no alerts and default preferences gives -1, then 2, so it is allowed.
	 */
	private boolean canPlayNotificationForConv(Conversacion c) {
		if (c == null) {
			return false;
		}

		// Comprobar notificaciones grupos silenciados, preferencias y silencio
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				
		int notifGroups = preferences.getInt("notifGroups", 2); // 0 = desactivadas, 1= Si no hay sonido, 2= Siempre sonido 
		int notifIndividuals = preferences.getInt("notifIndividuals", 2); // 0 = desactivadas, 1= Si no hay sonido, 2= Siempre sonido
		
		boolean canNotification = false;
		if (c.getTipo() == Conversacion.TIPO.GRUPO) {
			int valor = -1;
			String val = c.getAlerts();
			if (val != null) {
				valor = Integer.parseInt(val);
			}
			
			if (valor == 2) { // Silenciado
				canNotification = false;
			} else if (valor == 1) { // Sin sonido
				canNotification = true;
			} else {
				if (notifGroups == 1 || notifGroups == 2) { // Si no hay sonido o sonido
					canNotification = true;
				}
			}
		} else {
			if (notifIndividuals == 1 || notifIndividuals == 2) { // Si no hay sonido o sonido
				canNotification = true;
			}
		}
		return canNotification;
	}

	/**
	 * Returns true at most once per 2000 ms and restarts the window each time it does, so two
	 * calls in quick succession give true and then false.
	 */
	private boolean needPlay() {
		boolean needPlay = false;
		
		try {
			if (System.currentTimeMillis() - this.timeFromVibrator > 2000) {
				needPlay = true;
				
				this.timeFromVibrator = System.currentTimeMillis();
			}
		} catch (Exception e_np) {
			C2WLog.w(TAG_CUSTOM, "Timer sleep to replay vibrator when multi-notifications");
		}
		
		return needPlay;
	}

	/**
	 * Builds the single status-bar summary for a registered user. Several unread chats give a
	 * count text; a single chat gives either a preview of its newest message or a count; an empty
	 * list cancels the notification and returns. It also schedules connection sleep, since it only
	 * runs while the app is hidden.
	 */
	private void updateNotificationBar(boolean isGroup, Conversacion c, Mensaje m, boolean canVibrate) {
		if (this.user.getRegistrado().equals("1")) {
			
			ChadApplication.prepareSleepOff();
			
			NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
			String texto2 = null;
			String texto = "";
			String emisor = "";
			
			ArrayList<Mensaje> msgList = null;
			
			synchronized (this.unreadenChads) {
				int numMsgUnread = getNumMsgUnread();
				// For example, two unread chats with 3 and 1 messages fill msg_notif_xusers with 4
				// messages across 2 chats.
				if (unreadenChads.size() > 1) {
					texto = getResources().getString(
							R.string.msg_notif_xusers, numMsgUnread, unreadenChads.size());
				} else {
					if (unreadenChads != null && unreadenChads.size() != 0) {
						
						Contacto contacto = getContacto(c.getCodigo());
						if (c.getCodigo().endsWith("@groups.messaging.example")) {
							
							// The list is reversed so index 0 is the newest message. If the newest
							// numMsgUnread messages all share one origin user, that user is named
							// as "name@subject"; otherwise only the group subject is shown. For
							// example, three unread messages all from user 7 keep pivotContact at
							// 7.
							msgList = dbManager.readMensajes(c.getIdConv(), AppConstants.MAX_NUM_MENSAJES);
							
							ArrayList<Mensaje> tmpMsgList = new ArrayList<Mensaje>(msgList.size());
							tmpMsgList.addAll(msgList);
							Collections.reverse(tmpMsgList);
							
							int pivotContact = tmpMsgList.get(0).getUsuarioOrigen();
							for (int i = 1; i < numMsgUnread; i++) {
								if (pivotContact != tmpMsgList.get(i).getUsuarioOrigen()) {
									pivotContact = -1;
									break;
								}
							}
							
							if (pivotContact == -1) {	// Varios emisores
								emisor = c.getAsunto();
							} else {
								if (contacto == null) { // Si no existe el contacto, mostrar solo el nombre del grupo	
									emisor = c.getAsunto();
								} else {
									emisor = contacto.getNombre()  +"@"+ c.getAsunto();
								}
							}
						} else {
							emisor = contacto.getNombre();
						}
						
						// A single unread message puts the sender in the ticker text and a preview
						// of the last stored message in the body. Type codes "1", "2", "5" and "6"
						// show the imagen, video, ubicacion and nota_de_voz strings instead of the
						// content.
						if (numMsgUnread == 1) {
							texto2 = getResources().getString(
									R.string.msg_notif_1user1message, emisor);
							
							// Do it only one time!
							if (msgList == null) {
								msgList = dbManager.readMensajes(c.getIdConv(), AppConstants.MAX_NUM_MENSAJES);
							}
							
							if (c != null) {
								if (msgList.size() > 0) {
									Mensaje mensaje = msgList.get(msgList.size() - 1);
									
									if (mensaje.getTipo().equals("1")) {
										texto = getString(R.string.imagen);
									} else if (mensaje.getTipo().equals("2")) {
										texto = getString(R.string.video);
									} else if (mensaje.getTipo().equals("5")) {
										texto = getString(R.string.com_fusiontic_ubicacion);
									} else if (mensaje.getTipo().equals("6")) {
										texto = getString(R.string.com_fusiontic_nota_de_voz);
									} else {
										texto = Emoji.replaceEmoji(mensaje.getMessage()).toString();
									}
									if (c.getCodigo().endsWith("@groups.messaging.example")) {
										// The nick is prefixed only when the group sender is not a
										// known contact; otherwise the title already names them.
										if (mensaje.getNick() != null && contacto == null) {
											texto = mensaje.getNick() + ": " + texto;
										}
									}
								}
							}
						} else {
							texto = getResources().getString(
									R.string.msg_notif_1userxmessages, numMsgUnread,
									emisor);
						}
					}else {
						nManager.cancel(NOTIFICATION_ID);
						return;
					}
				}
	
				// The ticker uses texto2 when exactly one message is unread, and otherwise the
				// count text.
				Notification notif = new Notification(R.drawable.ic_notification,
						texto2 != null ? texto2 : texto, System.currentTimeMillis());
				
				Intent notIntent;
				// With several chats the tap just opens MainActivity. With one chat it carries the
				// display name and the conversation code, so MainActivity can open that chat.
				if (unreadenChads.size() > 1) { // Reset the intent to show the chads activity
					notIntent = new Intent(this, MainActivity.class);
				} else {
					notIntent = new Intent(this,MainActivity.class);
					notIntent.putExtra("codigo", emisor);
					notIntent.putExtra("codigoConv", c.getCodigo());
				}
				// SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity instead of stacking a
				// new one. NEW_TASK is required when starting from the application context.
				notIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				// Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of any earlier
				// pending intent, so a tap opens the chat from the latest update.
				PendingIntent contIntent = PendingIntent.getActivity(this, 0, notIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				
				if (unreadenChads.size() > 1) {
					notif.setLatestEventInfo(
							this,
							getResources().getString(R.string.ttl_notif_users),
							texto, contIntent);
				} else if (unreadenChads.size() == 1) {
					if (numMsgUnread > 1) {
						notif.setLatestEventInfo(this, getResources().getString(
								R.string.ttl_notif_users), texto, contIntent);
					} else {
						notif.setLatestEventInfo(this, emisor, texto, contIntent);
					}
				}
	
				notif.flags |= Notification.FLAG_AUTO_CANCEL;
				
				// Comprobar notificaciones grupos silenciados y silencio
				boolean canNotification = this.canPlayNotificationForConv(c);
				
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
				
				// Sound, and vibration when allowed, are added only when the 2-second throttle
				// permits and the conversation's notifications are enabled.
				if (needPlay() == true && canNotification) {
					notif.defaults |= Notification.DEFAULT_SOUND;
					
					if (canVibrate) {
						notif.defaults |= Notification.DEFAULT_VIBRATE;
					}
				}
	
				// The LED colour comes from the "cysavik_led" preference and is parsed with
				// Color.parseColor, which accepts names such as "green" or "#RRGGBB". The value
				// "noled" turns the light off. The light blinks 1000 ms on and 3000 ms off.
				String ledColor = preferences.getString("cysavik_led", "green"); //The second parameter is a default, which may not work on all phones
				if(ledColor.equals("noled") == false) {
					notif.flags |= Notification.FLAG_SHOW_LIGHTS;
					notif.ledARGB = Color.parseColor(ledColor);
					notif.ledOnMS = 1000; //Set led blink
					notif.ledOffMS = 3000; //Set led blink
				}
				
				if (this.needPlay() == true) {
					nManager.cancel(NOTIFICATION_ID);
				}
				nManager.notify(NOTIFICATION_ID, notif);
			}
		}
	}
	
	/**
	 * Sums the stored counters of the unread chats; a chat in the list whose counter is 0 still
	 * adds 1. For example, chats with 3 and 0 give 4.
	 */
	private int getNumMsgUnread() {
		int numMsgUnread = 0;
		synchronized (this.unreadenChads) {
			Iterator<String> itUnread = this.unreadenChads.iterator();
			while (itUnread.hasNext()) {
				String codigo = itUnread.next();
	
				Conversacion conv = this.hshConv.get(codigo);
				int numUnread = Integer.parseInt(conv.getNumMensajesSinLeer());
				if (numUnread > 0) {
					numMsgUnread += numUnread;
				} else {
					numMsgUnread += 1;
				}
			}
		}
		return numMsgUnread;
	}
	
	/**
	 * Counts only listed chats with a positive counter, so the same example with 3 and 0 gives 1.
	 */
	public int getNumChatsUnread() {
		int numChatsUnread = 0;
		synchronized (this.unreadenChads) {
			Iterator<String> itUnread = this.unreadenChads.iterator();
			while (itUnread.hasNext()) {
				String codigo = itUnread.next();
	
				Conversacion conv = this.hshConv.get(codigo);
				int numUnread = Integer.parseInt(conv.getNumMensajesSinLeer());
				if (numUnread > 0) { // Solo contar los que no son new
					numChatsUnread += 1;
				}
			}
		}
		return numChatsUnread;
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Only the memory cache is cleared; the image loader is configured without a disk cache.
		ImageLoader.getInstance().clearMemoryCache();
	}

	public boolean hasContact(String codigo) {
		return hshContactos.containsKey(codigo);
	}
	
	/**
	 * Returns the live map, so changes made by callers change the application's contact state
	 * directly.
	 */
	public HashMap<String, Contacto> getHshContactos()
	{
		return this.hshContactos;
	}
	
	public Collection<Contacto> getContactos()
	{
		return this.hshContactos.values();
	}
	
	public HashMap<String, Conversacion> getHshConv() {
		return hshConv;
	}
	
	/**
	 * Resolves a string resource from its name at runtime; getIdentifier returns 0 for an unknown
	 * name, which becomes null here.
	 */
	public String getStringResourceByName(String aString) {
		  String packageName = getPackageName();
		  int resId = getResources().getIdentifier(aString, "string", packageName);
		  if (resId == 0) {
		    return null;
		  } else {
		    return getString(resId);
		  }
	}
	
	public boolean deleteConversacion(String codigoConversacion) {
		return this.deleteConversacion(this.getConversacion(codigoConversacion));
	}
	
	/**
	 * Deletes the chat rows by id, then drops the conversation from the map and from the unread
	 * list, and refreshes the badge if MainActivity is registered. It returns false for a null
	 * conversation or one without a code.
	 */
	public boolean deleteConversacion(Conversacion conversacion) {
		boolean res = false;
		if (conversacion != null && conversacion.getCodigo() != null) {
			DBManager dbManager = DBManager.getInstance();
			dbManager.deleteChat(conversacion.getIdConv());
			this.hshConv.remove(conversacion.getCodigo());
			this.unreadenChads.remove(conversacion.getCodigo()); 
			
			if (this.getMainActivity() != null) {
				this.getMainActivity().updateBadge();
			}
			
			res = true;
		}
		
		return res;
	}

	/**
	 * Always the same two entries, codes 0 and 1, with localized names.
	 */
	public static ArrayList<CodEmbajador> getAmbassadors() {
		ArrayList<CodEmbajador> ambs = new ArrayList<CodEmbajador>();
		
		CodEmbajador amb = new CodEmbajador();
		amb.setCodEmbajador(0);
		amb.setNombre(INSTANCE.getString(R.string.tel_fono_del_embajador));
		ambs.add(amb);
		
		CodEmbajador amb1 = new CodEmbajador();
		amb1.setCodEmbajador(1);
		amb1.setNombre(INSTANCE.getString(R.string.app_name));
		ambs.add(amb1);
		
		return ambs;
	}
	
	public static HashMap<String, Pais> getCountries() {
		HashMap<String, Pais> paises = new HashMap<String, Pais>();

		DBManager dbManager = DBManager.getInstance();
		// The empty map created above is replaced by the database result.
		paises = dbManager.readPaises();

		return paises;
	}
	
	public ArrayList<C2WBean> getSettings() {
		ArrayList<C2WBean> preferences = new ArrayList<>();
		
		// With readAgain false, the defaults from the settings XML are written only if they were
		// never applied before, so user changes are kept.
		PreferenceManager.setDefaultValues(this.getApplicationContext(), R.xml.settings, false);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		Set<String> sharedPreferencesKeys =  sharedPreferences.getAll().keySet();
		
		// Each value's type is found by trial: String, then Boolean, Int and Long, moving on at
		// each ClassCastException. For example, a boolean preference fails getString and succeeds
		// on getBoolean. A key that fails getLong as well is skipped. The key itself becomes the
		// title.
		for (String key : sharedPreferencesKeys) {
			
			Preference preference = new Preference(getApplicationContext());
			
			try {
				preference.setDefaultValue(sharedPreferences.getString(key, ""));
			} catch (ClassCastException e1) {
				try {
					preference.setDefaultValue(sharedPreferences.getBoolean(key, false));
				} catch (ClassCastException e2) {
					try {
						preference.setDefaultValue(sharedPreferences.getInt(key, 0));
					} catch (ClassCastException e3) {
						try {
							preference.setDefaultValue(sharedPreferences.getLong(key, 0));
						} catch (Exception e) {
							// Unknown type: the key is skipped
							continue;
						}
					}
				}
			} 
			
			preference.setTitle(key);
			Setting setting = new Setting();
			setting.setPreference(preference);
			preferences.add(setting);
		}
		
		return preferences;
	}
	
	/**
	 * True when another app's task is on top, the keyguard is restricting input, or the screen is
	 * off. This is the switch between system notifications and in-app banners or alerts.
	 */
	public boolean isApplicationHidden() {
		KeyguardManager km = (KeyguardManager) INSTANCE.getSystemService(Context.KEYGUARD_SERVICE);
		PowerManager powerManager = (PowerManager) INSTANCE.getSystemService(Context.POWER_SERVICE);
        return (INSTANCE.isApplicationSentToBackground(INSTANCE) || km.inKeyguardRestrictedInputMode() || !powerManager.isScreenOn());
	}

	/**
	 * Looks only at the top running task; a null or empty task list counts as being in the
	 * background.
	 */
	public boolean isApplicationSentToBackground(final Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks != null && !tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			return !topActivity.getPackageName().equals(context.getPackageName());
		}
		
		return true;
	}
	
	/**
	 * True when today's day of the month lies in the inclusive window from the configured minimum
	 * to the configured maximum. For example, a window of 1 to 10 on the 15th gives false.
	 */
	public boolean isPaymentRequestAvailable() throws Exception {
		int stt = this.getPaymentRequestMinimum();
		int end = this.getPaymentRequestMaximum();
		int monthDay = GregorianCalendar.getInstance().get(GregorianCalendar.DAY_OF_MONTH);
		
		return (stt <= monthDay && monthDay <= end) ? true : false;
	}
	
	/**
	 * Defaults to the month's actual first day. A parseable REQ_LOWER_INTERVAL parameter overrides
	 * it, a missing or non-numeric value keeps the default, and any other exception is rethrown.
	 */
	public int getPaymentRequestMinimum() throws Exception {
		DBManager db = DBManager.getInstance();
		int stt = GregorianCalendar.getInstance().getActualMinimum(GregorianCalendar.DAY_OF_MONTH);
		try {
			stt = Integer.parseInt(db.getParametroValue(AppConstants.PARAMETRO.REQ_LOWER_INTERVAL));
		} catch (NumberFormatException nfe) {
		} catch (NullPointerException npe) {
		} catch (Exception e_gprm) {
			throw e_gprm;
		}
		
		return stt;
	}
	
	/**
	 * Defaults to the current month's actual last day (28 to 31); REQ_UPPER_INTERVAL overrides it
	 * under the same fallback rules as the minimum.
	 */
	public int getPaymentRequestMaximum() throws Exception {
		DBManager db = DBManager.getInstance();
		int end = GregorianCalendar.getInstance().getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
		try {
			end = Integer.parseInt(db.getParametroValue(AppConstants.PARAMETRO.REQ_UPPER_INTERVAL));
		} catch (NumberFormatException nfe) {
		} catch (NullPointerException npe) {
		} catch (Exception e_gprm) {
			throw e_gprm;
		}
		
		return end;
	}
	
	/**
	 * Holds the delayed slide-up for the banner; a tap removes its pending callbacks so the banner
	 * is not animated after removal.
	 */
	private Handler handlerNotification;
	/**
	 * Allows one banner at a time. Each exit path resets it, either straight away, after the
	 * slide-up ends, or 2500 ms after a sound-only notification.
	 */
	private boolean isAnimatingNotification;
	/**
	 * @param conv Conversation got the message
	 * @param contacto Contact that send the message
	 * @param msg The message only want to show
	 */
	public void showLocalNotification(final Conversacion conv, final Contacto contacto, final Mensaje msg) {
		showLocalNotification(conv, contacto, msg, null, null);
	}
	
	/**
	 * By Java precedence the early return covers nothing to show (no message, name or text) or
	 * both conversation and contact being null. While a banner is animating, new calls are
	 * dropped, not queued. Inside MainActivity showing the chats list, or no fragment, only the
	 * sound plays.
	 */
	public void showLocalNotification(final Conversacion conv, final Contacto contacto, final Mensaje msg, final String notName, final String notMessage) {
		if ((msg == null && notName == null && notMessage == null) ||
				conv == null && contacto == null) {
			this.isAnimatingNotification = false;
			return;
		}
		
		if (this.isAnimatingNotification == true) {
			// If is animating return to prevent any NPE
			return;
		}
		this.isAnimatingNotification = true;
		
		try {
			if (currentActivity == null) { // Caso para cuando se pasan muchos mensajes y currentActivity dé nullPointer
				this.isAnimatingNotification = false;
				return;
			}
			
			/**
			 *  In the chats fragment only the sound is played, elsewhere the notification is shown
			 */
			if (currentActivity.getClass() == MainActivity.class) {
				Fragment fragment = ((SherlockFragmentActivity) currentActivity).getSupportFragmentManager().findFragmentById(R.id.section_fragment);
				if (fragment == null || fragment.getClass() == ChadsFragment.class) {
					if (canPlayNotificationForConv(conv)) {
						AppUtils.playResourceAudioIfAudioEnabled(this, R.raw.notification);
						currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Created inside runOnUiThread, so this Handler is bound to the
								// main looper; it clears the guard 2500 ms after the sound.
								Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										isAnimatingNotification = false;
									}
								}, 2500);
							}
						});
						return;
					}
					this.isAnimatingNotification = false;
					return;
				}
			}
	
			final View v = currentActivity.getWindow().getDecorView();
			// Looks up the platform's action_bar_container by name, so the banner can sit over the
			// action bar; it falls back to the content view when that id is absent.
			int resId = currentActivity.getResources().getIdentifier("action_bar_container", "id", "android");
			View tempView = v.findViewById(resId); // R.id.action_bar_container
			if (tempView == null) {
				tempView = currentActivity.getWindow().getDecorView().findViewById(android.R.id.content);
			}
			
			final View parentView = tempView;
			if (parentView == null)  {
				this.isAnimatingNotification = false;
				return;
			}
			
			final RelativeLayout notification = (RelativeLayout) ((LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.notification_message, null);
			final TextView not_name = (TextView) notification.findViewById(R.id.notification_contact);
			final TextView not_message = (TextView) notification.findViewById(R.id.notification_contact_m);
			final ImageView not_avatar = (ImageView) notification.findViewById(R.id.notification_avatar);
			
			currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ImageUtils.displayImage(conv, contacto, not_avatar);
				}
			});
			
			// Title order: an explicit name, then for groups either the nick (unknown sender) or
			// "name@subject", and otherwise the contact name.
			if (notName != null) {
				not_name.setText(notName);
			} else if (conv.getTipo().equals(Conversacion.TIPO.GRUPO)) {
				not_name.setText(contacto == null ? msg.getNick() : contacto.getNombre() + "@" + conv.getAsunto());
			} else {
				not_name.setText(contacto.getNombre());
			}
			
			// Body order: an explicit text, then the labels for media types "1", "2", "5" and "6",
			// and otherwise the message text with emoji replaced.
			if (notMessage != null) {
				not_message.setText(notMessage);
			} else if (msg.getTipo().equals("1")) {
				not_message.setText(getString(R.string.imagen));
			} else if (msg.getTipo().equals("2")) {
				not_message.setText(getString(R.string.video));
			} else if (msg.getTipo().equals("5")) {
				not_message.setText(getString(R.string.com_fusiontic_ubicacion));
			} else if (msg.getTipo().equals("6")) {
				not_message.setText(getString(R.string.com_fusiontic_nota_de_voz));
			} else {
				not_message.setText(Emoji.replaceEmoji(msg.getMessage()));
			}
			
			// A tap cancels the pending slide-up, removes the banner, clears the guard and opens
			// the conversation. An existing DetailActivity swaps its fragment; otherwise a new one
			// is started with NEW_TASK, which a non-activity context requires. setCodigoConv also
			// removes the chat from the unread list.
			notification.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						handlerNotification.removeCallbacksAndMessages(null);
						((ViewGroup) parentView).removeView(notification);
		
						isAnimatingNotification = false;
						
						// Conversación
						if (detailActivity != null) { // Si existe, abrir esa conversación
							
							Bundle args = new Bundle();
							args.putString("codigo", conv.getCodigo());
							args.putBoolean("closeKeyboard", true);
							detailActivity.replaceFragment(args);
							ChadApplication.this.setCodigoConv(conv.getCodigo());
							
						} else {
							Intent intent = new Intent(getCurrentActivity(),
									DetailActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("codigo", conv.getCodigo());
							intent.putExtra("closeKeyboard", true);
							
							startActivity(intent);
							ChadApplication.this.setCodigoConv(conv.getCodigo());
						}
					} catch (Exception e_nl) {
						ConnectorManager.notificarExcepcion(INSTANCE, e_nl);
						isAnimatingNotification = false;
					}
				}
			});
			
			currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The layout params place the banner at the top of the parent, sized to its
					// content.
					WindowManager.LayoutParams params = new WindowManager.LayoutParams();
					params.gravity = Gravity.TOP;
					params.height = WindowManager.LayoutParams.WRAP_CONTENT;
					params.width = WindowManager.LayoutParams.WRAP_CONTENT;
					params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
					((ViewGroup) parentView).addView(notification, params); // In top of view
		
					notification.setVisibility(View.VISIBLE);
					final Animation slideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
					final Animation slideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
					
					// One listener serves both animations and tells them apart by identity. The
					// end of slideDown schedules slideUp 2500 ms later on handlerNotification, and
					// the end of slideUp removes the view and frees the guard.
					Animation.AnimationListener animationListener = new Animation.AnimationListener() {
					
						@Override
						public void onAnimationStart(Animation animation) {
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							if (animation == slideDown) {
								
								// Hide the notification after a pause
								handlerNotification.postDelayed(new Runnable() {
									
									@Override
									public void run() {
										notification.startAnimation(slideUp);
									}
								}, 2500);
							} else {
								((ViewGroup) parentView).removeView(notification);
								isAnimatingNotification = false;
							}
						}
					};
					
					slideDown.setAnimationListener(animationListener);
					slideUp.setAnimationListener(animationListener);
					
					notification.startAnimation(slideDown);
					
					// Reproducir sonido de notificación
					if (canPlayNotificationForConv(conv)) {
						AppUtils.playResourceAudioIfAudioEnabled(ChadApplication.this, R.raw.notification);
					}
				}
			});
		} catch (Exception e_csn) {
			ConnectorManager.notificarExcepcion(this, e_csn);
			this.isAnimatingNotification = false;
		}
	}
	
	/**
	 * Set by the activities themselves. Banners and alert dialogs are skipped while it is null,
	 * because they need an activity window.
	 */
	private Activity currentActivity;

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	public void setCurrentActivity(Activity currentActivity) {
		this.currentActivity = currentActivity;
	}
	
	private DetailActivity detailActivity;

	public DetailActivity getDetailActivity() {
		return detailActivity;
	}

	public void setDetailActivity(DetailActivity detailActivity) {
		this.detailActivity = detailActivity;
	}
	
	/**
	 * Messages with id -1 are ignored. Status "1" keeps the supplied date when there is one, and
	 * other statuses drop the date. If status is "1" but the message already has "2", local state
	 * is unchanged and null is passed as the status; otherwise the new status is stored and
	 * written.
	 */
	public void updateMensajeReadStatus(Mensaje m, String status, String fecha) {
		if (m != null && m.getIdMessage() != -1) {
			if (status.equals("1")) {
				if (fecha != null) {
					m.setFecha(fecha);
				}
			} else { // 0 y 2 sin fecha
				fecha = null;
			}
			
			if (status.equals("1") && "2".equals(m.getLeido())) {
				status = null;
			} else {
				m.setLeido(status);
			}
			
			if (m != null) {
				DBManager.getInstance().updateMensajeReadStatus(m.getIdMessage(), status, fecha);
			}
		}
	}
	
	/**
	 * Keys for the lazily created trackers in mTrackers.
	 */
	public enum TrackerName {
		APP_TRACKER, // Tracker used only in this app.
		GLOBAL_TRACKER, // Tracker used by all the apps from a company. eg: roll-up tracking.
		ECOMMERCE_TRACKER, // Tracker used by all ecommerce transactions from a company.
	}
	
	private HashMap<TrackerName, Tracker> mTrackers;
	
	/**
	 * Creates one tracker per key on first use and sets a 10-second local dispatch period. It is
	 * synchronized so concurrent first calls share a single tracker per key.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			Tracker t = GoogleAnalytics.getInstance(this).newTracker("UA-XXXXXXXX-X");
        	GoogleAnalytics.getInstance(this).setLocalDispatchPeriod(10);
			mTrackers.put(trackerId, t);
		}
		
		return mTrackers.get(trackerId);
	}
	
	/**
	 * Suffixes the screen name with "AND", so "Chats" is sent as "ChatsAND"; any failure while
	 * sending is swallowed.
	 */
	public void sendAnalyticsTracker(String string) {
		if (string == null) {
			return;
		}
		
		string += "AND";
		try {
        	Tracker t = this.getTracker(TrackerName.APP_TRACKER);

        	t.setScreenName(string);
        	t.send(new HitBuilders.AppViewBuilder().build());
        }catch (Exception e) {
        }
	}
	
	/**
	 * Collects the group conversations from the map, skipping null keys, null entries and entries
	 * without a code.
	 */
	private ArrayList<Conversacion> getConversacionesGrupos() {
		ArrayList<Conversacion> grupos = new ArrayList<>();
		
		Set<String> keys = this.hshConv.keySet();
		Iterator<String> it = keys.iterator();
		while (it.hasNext()) {
			String key = it.next();
			if (key != null) {
				Conversacion conv = this.getConversacion(key);
				if (conv != null && conv.getCodigo() != null) {
					if (conv.getTipo() == Conversacion.TIPO.GRUPO) {
						grupos.add(conv);
					}
				}
			}
		}
		
		return grupos;
	}
	
	// Comprueba si hay ficheros de conversaciones de grupos en las ubicaciones
	// antiguas del ChadMedia y en caso de estar, se copian en las nuevas ubicaciones
	public void checkGroupAvatars() {
		ArrayList<Conversacion> grupos = getConversacionesGrupos();
		for (int i = 0; i < grupos.size(); i++) {
			final Conversacion conv = grupos.get(i);
			if (conv != null && conv.getCodigo() != null) {
				if (conv.getTipo() == Conversacion.TIPO.GRUPO) {
					String pathAvatarConv = ImageUtils.getConversacionAvatarPath(conv);
					File imgFile = null;
					if (pathAvatarConv != null) {
						imgFile = new File(pathAvatarConv);
					}
					if (imgFile == null || !imgFile.exists()) {
						pathAvatarConv = ImageUtils.getConversacionAvatarPath(conv, AppConstants.FILE_IMAGE);
						File imgFileOld = null;
						if (pathAvatarConv != null) {
							imgFileOld = new File(pathAvatarConv);
						}
						
						if (imgFileOld != null && imgFileOld.exists()) {
							// The copy needs a destination, so it runs only when the current path
							// could be computed.
							if (imgFile != null && imgFile.getPath() != null) {
								try {
									FileUtils.copyFile(imgFileOld, imgFile);
									FileUtils.scanFile(getApplicationContext(), imgFileOld);
								} catch (Exception e) {
									ConnectorManager.notificarExcepcion(this, e);
								}
							}
							
						} else {
						// Check if avatar exists in the server and download it
							new Thread(new Runnable() {
								@Override
								public void run() {
									String groupAvatar = conv.getCodigo().split("@")[0].replace("#", "_") + ".jpg";
									Object param[] = { Integer.toString(1), groupAvatar, true, false, true, -1 };
									WSCommandManager wsCommandManager = new WSCommandManager(getApplicationContext(), param);
									wsCommandManager.init(CommandManager.ACTION.ACTION_WS_DOWNLOAD_FILE);
									wsCommandManager.execute();
								}
							}).start();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Sending at the front of the queue makes the progress text appear before any messages already
	 * waiting in the splash handler.
	 */
	private void sendMessageToSplash(Handler handler, Message result) {
		if (handler != null && result != null) {
			handler.sendMessageAtFrontOfQueue(result);
		}
	}
	
	/**
	 * Migrates the media folders. Two obsolete folders are deleted, and images, thumbnails and
	 * videos are copied to their new folders before the old ones are deleted. Both locations are
	 * rescanned so the media store reflects the move. The handler gets progress text for images
	 * and videos only, and a failure stops the remaining steps and is reported.
	 */
	public void checkFilesRoutes(Handler handler) {
		Message result = new Message();
		
		try {
			if (AppConstants.FILE_CAMPANA_OLD.exists()) {
				FileUtils.deleteRecursive(AppConstants.FILE_CAMPANA_OLD);
				FileUtils.scanFile(getApplicationContext(), AppConstants.FILE_CAMPANA_OLD);
			}
			
			if (AppConstants.FILE_AVATAR_OLD_DEPRECATED.exists()) {
				FileUtils.deleteRecursive(AppConstants.FILE_AVATAR_OLD_DEPRECATED);
				FileUtils.scanFile(getApplicationContext(), AppConstants.FILE_AVATAR_OLD_DEPRECATED);
			}
			
			if (AppConstants.FILE_IMAGE_OLD.exists()) {
				result.obj = getString(R.string.com_fusiontic_reorganizando_imagenes);
				this.sendMessageToSplash(handler, result);
				FileUtils.copyDirectory(AppConstants.FILE_IMAGE_OLD, AppConstants.FILE_IMAGE);
				FileUtils.deleteRecursive(AppConstants.FILE_IMAGE_OLD);
				FileUtils.scanFile(getApplicationContext(), AppConstants.FILE_IMAGE_OLD);
				FileUtils.scanFile(getApplicationContext(), AppConstants.FILE_IMAGE);
			}
			
			if (AppConstants.FILE_THUMB_OLD.exists()) {
				FileUtils.copyDirectory(AppConstants.FILE_THUMB_OLD, AppConstants.FILE_THUMB);
				FileUtils.deleteRecursive(AppConstants.FILE_THUMB_OLD);
				FileUtils.scanFile(getApplicationContext(), AppConstants.FILE_THUMB_OLD);
				FileUtils.scanFile(getApplicationContext(), AppConstants.FILE_THUMB);
			}
			
			if (AppConstants.FILE_VIDEO_OLD.exists()) {
				result.obj = getString(R.string.com_fusiontic_reorganizando_videos);
				this.sendMessageToSplash(handler, result);
				FileUtils.copyDirectory(AppConstants.FILE_VIDEO_OLD, AppConstants.FILE_VIDEO);
				FileUtils.deleteRecursive(AppConstants.FILE_VIDEO_OLD);
				FileUtils.scanFile(getApplicationContext(), AppConstants.FILE_VIDEO_OLD);
				FileUtils.scanFile(getApplicationContext(), AppConstants.FILE_VIDEO);
			}
		} catch (Exception e_cfr) {
			ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e_cfr);
		}
	}
	
	/**
	 * A month from 1 to 12 is formatted with "MMMM" as the localized month name; Calendar months
	 * start at 0, hence month - 1, so 3 gives index 2. A month of 0 or less uses the generic text.
	 * The background task fetches the payment states and looks up the description for status.
	 */
	public void sendPayNotification(int month, final int status) {
		String monthValue = null;
		if (month > 0) {
			String monthString = "MMMM"; //Month name
			SimpleDateFormat df = new SimpleDateFormat(monthString);
			Calendar cal = GregorianCalendar.getInstance();
			cal.set(GregorianCalendar.MONTH, (month - 1));
			
			monthValue = df.format(cal.getTime());
		}
		
		final String monthStr = monthValue;
		
		new AsyncTask<Object, Object, Integer>() {
			
			String statusStr = null;
			
			@Override
			protected void onPreExecute() {
			}
			
			@Override
			protected Integer doInBackground(Object... paramArrayOfParams) {
				// -3 is the result unless a non-empty state map arrives, which gives 0 even when
				// the status itself is not found.
				int res = -3;
				
				try {
					JSONObject json = ConnectorManager.getEstadosPago2((ChadApplication) getApplicationContext());
					if (json != null) {
						HashMap<Integer, EstadosPago> estados = MapperManager.mapEstados(json);
						if (estados != null && estados.size() > 0) {
							EstadosPago es = estados.get(status);
							if (es != null) {
								statusStr = es.getDescription();
							}
							
							res = 0;
						}
					}
					
				} catch (Exception e_getmp) {
					ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e_getmp);
				}

				return res;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				try {
					String textMessage = null;
					// A notification is sent only when the state was fetched and the status has a
					// description, which is appended after the month or generic text.
					if (result == 0) {
						if (statusStr != null) {
							if (monthStr != null) {
								textMessage = getString(R.string.com_fusiontic_push_solicitud_cobro_mes, monthStr);
								textMessage += " " + statusStr;
							} else {
								textMessage = getString(R.string.com_fusiontic_push_solicitud_cobro);
								textMessage += " " + statusStr;
							}
						}
					}
					
					if (textMessage != null) {
						sendMessageNotification(textMessage);
					}
					
				} catch (Exception e_getmp) {
					ConnectorManager.notificarExcepcion(e_getmp);
				}
			}
		}.execute();
	}
	
	/**
	 * Ignores null or empty text and needs a current activity; the dialog is built on the UI
	 * thread, and its OK button only dismisses it.
	 */
	public void showAlert(final String message) {
		if (message == null || "".equals(message)) {
			return;
		}
		
		if (this.currentActivity != null) {
			try {
				this.currentActivity.runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		            	AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
				        builder.setTitle(ChadApplication.this.getString(R.string.app_name));
				        builder.setMessage(message);
				        builder.setPositiveButton(getResources().getString(R.string.com_fusiontic_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {}
						});
				        builder.setCancelable(true);
				        final AlertDialog dialog = builder.create();
				        
			            dialog.show();
		            }
				});
			} catch (Exception e) {
				ConnectorManager.notificarExcepcion(e);
			}
		}
	}
	
	public void sendMessageNotification(String message) {
		this.sendMessageNotification(message, ChadApplication.NOTIFICATION_PAY_ID);
	}
	
	/**
	 * The text is URL-decoded first, so "%20" and "+" become spaces. A visible app shows an alert
	 * dialog. A hidden one posts a notification with sound, vibration only in vibrate ringer mode,
	 * and the preferred LED. Tapping it opens MainActivity with the text in the "message" extra.
	 */
	public void sendMessageNotification(String message, int notificationId) {
		try {
			message = URLDecoder.decode(message, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			ConnectorManager.notificarExcepcion(this, e1);
		}

		if (!ChadApplication.INSTANCE.isApplicationHidden()) {
			showAlert(message);
		} else {
			NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
			Notification notif = new Notification(R.drawable.ic_notification, message, System.currentTimeMillis());
			
			Intent notIntent = new Intent(this, MainActivity.class);
			notIntent.putExtra("message", message);
			notIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			PendingIntent contIntent = PendingIntent.getActivity(this, 0, notIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notif.setLatestEventInfo(this, getString(R.string.app_name), message, contIntent);
			notif.flags |= Notification.FLAG_AUTO_CANCEL;
			
			notif.defaults |= Notification.DEFAULT_SOUND;
			
			AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
			if (am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
				notif.defaults |= Notification.DEFAULT_VIBRATE;
			}
			
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			String ledColor = preferences.getString("cysavik_led", "green"); //The second parameter is a default, which may not work on all phones
			if(ledColor.equals("noled") == false) {
				notif.flags |= Notification.FLAG_SHOW_LIGHTS;
				notif.ledARGB = Color.parseColor(ledColor);
				notif.ledOnMS = 1000; //Set led blink
				notif.ledOffMS = 3000; //Set led blink
			}
			
			nManager.notify(notificationId, notif);
		}
	}
	
	public void setHshTextToSend(int idConv, String text) {
		this.hshTextToSend.put(idConv, text);
	}
	
	/**
	 * A one-shot read: the draft is removed as it is returned, so a second call for the same id
	 * gives null.
	 */
	public String getHshTextToSend(int idConv) {
		String pdte = this.hshTextToSend.get(idConv);
		removeHshTextToSend(idConv);
		return pdte;
	}
	
	public void removeHshTextToSend(int idConv) {
		this.hshTextToSend.remove(idConv);
	}
	
	/**
	 * Removes the local files of a media message by type. "1" has an image and a thumbnail, "2" a
	 * video and a thumbnail, "5" a thumbnail only, and "6" an audio file. Thumbnails are named
	 * message + ".thumb.jpg". Each deleted file is rescanned so the gallery drops it.
	 */
	public void deleteMessageFile(Mensaje m) {
		if (m == null || m.getMessage() == null) {
			return;
		}
		
		File file = null;
		File fileThumb = null;
		
		if (m.getTipo().equals("1")) {
			file = mediaFile(AppConstants.FILE_IMAGE, m.getMessage());
			fileThumb = mediaFile(AppConstants.FILE_THUMB, m.getMessage() + ".thumb.jpg");
		} else if (m.getTipo().equals("2")) {
			file = mediaFile(AppConstants.FILE_VIDEO, m.getMessage());
			fileThumb = mediaFile(AppConstants.FILE_THUMB, m.getMessage() + ".thumb.jpg");
		} else if (m.getTipo().equals("5")) {
			fileThumb = mediaFile(AppConstants.FILE_THUMB, m.getMessage() + ".thumb.jpg");
		} else if (m.getTipo().equals("6")) {
			file = mediaFile(AppConstants.FILE_AUDIO, m.getMessage());
		}
		
		if (file != null && file.exists()) {
			file.delete();
			FileUtils.scanFile(getApplicationContext(), file);
		}
		
		if (fileThumb != null && fileThumb.exists()) {
			fileThumb.delete();
			FileUtils.scanFile(getApplicationContext(), fileThumb);
		}
	}
	
	/**
	 * Returns the file only if its canonical path stays inside base, and null otherwise or on an
	 * IO error. For example, "../x" resolves outside and gives null. The trailing separator stops
	 * a sibling folder such as "imagesX" from matching "images".
	 */
	private static File mediaFile(File base, String name) {
		File f = new File(base, name);
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			if (f.getCanonicalPath().startsWith(basePath)) {
				return f;
			}
		} catch (IOException e) {
			C2WLog.e(TAG_CUSTOM, "Error resolving media file: " + e.getMessage());
		}
		return null;
	}
	
	/**
	 * Static, so the value is shared process-wide even though it is read and written through
	 * instance methods; onCreate resets it to 0.
	 */
	private static int needAlertUpdateApp;

	public int getNeedAlertUpdateApp() {
		return needAlertUpdateApp;
	}

	public void setNeedAlertUpdateApp(int needAlertUpdateApp) {
		ChadApplication.needAlertUpdateApp = needAlertUpdateApp;
	}
	
	// Clears the messages from the chat and deletes the files
	public void clearChat(String codigo) {
		// The media messages are read before their rows are deleted, since the file names are lost
		// afterwards. The chat is then emptied in memory and in the database, and
		// CHAT_UPDATED_RECEIVED goes out with clearChat set. Files are deleted on a background
		// thread after the broadcast.
		if (codigo != null) {
			try {
				final Conversacion conv = getConversacion(codigo);
				if (conv != null) {
					DBManager dbManager = DBManager.getInstance();
					final ArrayList<Mensaje> mensajes = dbManager.readMediaMensajes(conv.getIdConv());
					dbManager.deleteMessagesFromChat(conv.getIdConv());
					
					conv.setUltimoMensaje("");
					conv.setMensajes(new ArrayList<Mensaje>());
					dbManager.updateChat(conv);
					Intent i = new Intent(IntentConstants.CHAT_UPDATED_RECEIVED);
					i.putExtra("codigo", conv.getCodigo());
					i.putExtra("clearChat", true);
					sendBroadcast(i);
					
					if (mensajes.size() > 0) {
						Thread deleteFilesThread = new Thread(new Runnable() {
							@Override
							public void run() {
								for (int i = 0; i < mensajes.size(); i++) {
									Mensaje men = mensajes.get(i);
									deleteMessageFile(men);
								}
							}
						});
						
						deleteFilesThread.start();
					}
				}
			} catch (Exception e) {
				ConnectorManager.notificarExcepcion(e, false);
			}
		}
	}
}
