package com.cysavik.CysaVik;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.cysavik.CysaVik.base.entity.Pais;
import com.cysavik.CysaVik.service.XMPPService;

import standin.AppServer;
import standin.DeviceTrustStore;

/**
 * Runs the app as a user would, for the tests and the start command: the stand-in server, the
 * launcher, and the screens it opens.
 */
public class AppRunner {

	/**
	 * One server per JVM, shared by all tests of the class.
	 */
	private static AppServer server;
	/**
	 * One instance per service class, so a later start reaches the running service.
	 */
	private static final Map<Class<? extends Service>, Service> services = new HashMap<Class<? extends Service>, Service>();

	/** The stand-in server of this JVM, started once, with the app pointed at it. */
	public static AppServer server() throws Exception {
		// The properties are set only on the first call, before any screen starts.
		if (server == null) {
			server = AppServer.start(0);
			System.setProperty("cysavik.server", server.getBaseUrl());
			System.setProperty("cysavik.xmpp.port", String.valueOf(server.getXmppPort()));
			DeviceTrustStore.install();
			System.setProperty("cysavik.sdk.server", server.campaigns.getBaseUrl());
		}
		return server;
	}

	/**
	 * A fresh install for the next test of a class (call it in @After): the app's statics outlive
	 * the application object that Robolectric makes anew for each test, so the database singletons
	 * are dropped. Each test class runs in a JVM of its own.
	 */
	public static void reset() throws Exception {
		// Both the app's and the SDK's DBManager keep a static INSTANCE. setAccessible reaches the
		// field whatever its visibility.
		for (Class<?> type : new Class<?>[] { com.cysavik.CysaVik.service.DBManager.class, com.cysavik.c2wsdk.service.DBManager.class }) {
			java.lang.reflect.Field field = type.getDeclaredField("INSTANCE");
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/**
	 * Creates and starts the services the app asked for, as Android does: a service runs once,
	 * later starts reach the running one.
	 */
	public static void startServices() throws Exception {
		Intent intent;
		// Drains the queue of started-service intents. It returns null when the queue is empty.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			Service service = services.get(type);
			if (service == null) {
				service = Robolectric.buildService(type, intent).create().get();
				services.put(type, service);
			}
			// Flags 0 and start id 1 for every start.
			service.onStartCommand(intent, 0, 1);
		}
	}

	/**
	 * Starts the app's services with the device's trust store in place and waits (up to 20 s)
	 * until the app is logged in to the chat server, then lets its presence and the messages
	 * kept for it arrive.
	 */
	public static void online() throws Exception {
		DeviceTrustStore.install();
		// Starts the services again on each pass, since the app may ask for more starts while it
		// connects.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
				&& (XMPPService.INSTANCE == null || !XMPPService.INSTANCE.isXMPPConnected());) {
			startServices();
			idle(100);
		}
		// After login, presence and the messages kept for the user still have to arrive.
		idle(500);
	}

	/** Clicks the first clickable view that holds a shown text containing text (a button, a list row). */
	public static boolean click(View root, String text) {
		// A hidden view and everything under it are skipped.
		if (!root.isShown()) {
			return false;
		}
		if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
			// Climbs from the matching text to the first ancestor with a click listener. If there
			// is none, the search goes on with the next views.
			for (View view = root; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
				if (view.hasOnClickListeners()) {
					return view.performClick();
				}
			}
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				// Depth-first in child order, so the first match in layout order is clicked.
				if (click(((ViewGroup) root).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Runs the main looper's pending work while background threads go on, for about millis. */
	public static void idle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// A do-while, so the looper runs at least once even for 0 ms.
		do {
			// Runs the main looper's due tasks. The sleep lets background threads progress between
			// passes.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	/** Starts the launcher activity and follows each screen it opens; returns the screen it stays on. */
	public static Activity launch() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
		return follow(intent);
	}

	/** Starts the activity of the intent, then each one it opens, until a screen stays for a second. */
	public static Activity follow(Intent intent) throws Exception {
		Activity current = null;
		while (intent != null) {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// setup() takes the activity through create, start, resume and visible.
			current = Robolectric.buildActivity(type, intent).setup().get();
			intent = null;
			// A screen that is not finishing counts as staying after 1 s without a new start. A
			// finishing one, such as a splash, is waited on up to 20 s for the screen it opens.
			long quiet = System.currentTimeMillis() + 1000, end = System.currentTimeMillis() + 20000;
			while (intent == null && System.currentTimeMillis() < (current.isFinishing() ? end : quiet)) {
				idle(50);
				intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
		}
		return current;
	}

	/** Waits (running the main looper) for up to 20 s for a message dialog to show, and returns it. */
	public static AlertDialog alert() throws Exception {
		// 400 passes of at least 50 ms each is about 20 s.
		for (int i = 0; i < 400; i++) {
			Dialog dialog = ShadowDialog.getLatestDialog();
			// ProgressDialog extends AlertDialog, so it is excluded to wait past progress
			// spinners.
			if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
				return (AlertDialog) dialog;
			}
			idle(50);
		}
		return null;
	}

	/** Waits (running the main looper) up to 20 s for the next activity the app starts; null if none. */
	public static Intent nextStarted() throws Exception {
		Intent intent = null;
		for (long end = System.currentTimeMillis() + 20000; intent == null && System.currentTimeMillis() < end;) {
			idle(50);
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		return intent;
	}

	/**
	 * Fills the registration form on screen as a user does (Spain, phone, nick, the app as
	 * ambassador, terms accepted), submits it and confirms the number: the screen then asks for
	 * the SMS code.
	 */
	public static void register(Activity screen, String phone, String nick) throws Exception {
		Spinner countries = (Spinner) screen.findViewById(R.id.spin_country);
		for (int i = 0; i < countries.getCount(); i++) {
			// Chooses Spain by its code "es". If it is absent, the selection stays as it was.
			if ("es".equals(((Pais) countries.getItemAtPosition(i)).getCod())) countries.setSelection(i);
		}
		((TextView) screen.findViewById(R.id.edit_phone)).setText(phone);
		((TextView) screen.findViewById(R.id.edit_name)).setText(nick);
		((Spinner) screen.findViewById(R.id.spinner_embajador)).setSelection(1);
		((CheckBox) screen.findViewById(R.id.check_conditions)).setChecked(true);
		screen.findViewById(R.id.btn_register).performClick();
		// The number-confirmation dialog. Its positive button confirms the number.
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		for (long end = System.currentTimeMillis() + 20000; screen.findViewById(R.id.validation_code) == null && System.currentTimeMillis() < end;) {
			idle(50);
		}
	}

	/** Types the code and validates it; returns the screen this opens, or null if none. */
	public static Activity validate(Activity screen, String code) throws Exception {
		((TextView) screen.findViewById(R.id.validation_code)).setText(code);
		screen.findViewById(R.id.btn_validate).performClick();
		Intent next = nextStarted();
		return next == null ? null : follow(next);
	}

	/** Signs a new user up from the launcher with the SMS code the stand-in sent; returns the screen it lands on. */
	public static Activity signUp(String phone, String nick) throws Exception {
		Activity screen = launch();
		register(screen, phone, nick);
		return validate(screen, server().lastSmsCode(ChadApplication.INSTANCE.getUser_2().getUserPhone()));
	}

	/** In the Income section of the main screen, fills in and sends the personal data form (postal null: left out). */
	public static void sendPersonalData(com.actionbarsherlock.app.SherlockFragmentActivity main, String postal) throws Exception {
		// Tab index 2 is the Income section.
		main.getSupportActionBar().getTabAt(2).select();
		idle(500);
		// DatePickerDialog months are zero-based, so the date set below is 7 March 1990.
		main.findViewById(R.id.spin_date).performClick();
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(1990, 2, 7);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		((Spinner) main.findViewById(R.id.spinner_children)).setSelection(2);
		((TextView) main.findViewById(R.id.edit_postal)).setText(postal);
		idle(200);
		main.findViewById(R.id.btn_register_optional).performClick();
	}

	/** Fills the device's phone book: name, number, name, number, ... */
	public static void phoneBook(String... namesAndNumbers) {
		// Static, so every provider instance Robolectric creates sees the same entries.
		PhoneBook.entries = namesAndNumbers;
		// Registered under the contacts authority, so the app's contact queries reach this
		// provider.
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
	}

	/** The device's contacts provider (stand-in for Android's): contacts and their phone numbers. */
	public static class PhoneBook extends ContentProvider {
		static String[] entries = {};

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			for (int i = 0; i < entries.length; i += 2) {
				// Contact ids start at 1. For example, ("Bea", "+34600222333") gives one contact
				// with id "1".
				String id = String.valueOf(i / 2 + 1);
				// A selection naming _id keeps only the row whose id is args[0]. Any other
				// selection returns all rows.
				if (selection != null && selection.contains("_id") && !id.equals(args[0])) continue;
				Object[] row = new Object[projection.length];
				for (int c = 0; c < projection.length; c++) {
					String column = projection[c];
					// data1 holds the number and data2 the phone type. 2 is ContactsContract's
					// TYPE_MOBILE.
					row[c] = column.endsWith("_id") ? id : column.equals("display_name") ? entries[i] : column.equals("has_phone_number") ? "1"
							: column.equals("data1") ? entries[i + 1] : column.equals("data2") ? "2" : null;
				}
				cursor.addRow(row);
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Hands a push with these extras (e.g. "type") to the app as the push service does: a
	 * broadcast to the app's GcmBroadcastReceiver, then the service it starts, run to its end.
	 */
	public static void push(Bundle extras) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The category and package restrict the broadcast to this app's receivers.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.setPackage(app.getPackageName()).putExtras(extras));
		idle(50);
		Intent started;
		// Other services started meanwhile are dropped from the queue until the push service's
		// intent is found.
		do {
			started = shadowOf(app).getNextStartedService();
		} while (!started.getComponent().getClassName().equals(GCMIntentServiceNew.class.getName()));
		// onHandleIntent is called on this thread, so the push is fully handled when this returns.
		Robolectric.buildService(GCMIntentServiceNew.class, started).create().get().onHandleIntent(started);
	}

	/** The texts a user sees on the screen, one per line. */
	public static String visibleTexts(Activity activity) {
		StringBuilder texts = new StringBuilder();
		collectTexts(activity.getWindow().getDecorView(), texts);
		return texts.toString();
	}

	private static void collectTexts(View view, StringBuilder texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			CharSequence hint = ((TextView) view).getHint();
			// A TextView's text is preferred. Its hint appears in brackets only when the text is
			// empty.
			if (text != null && text.length() > 0) {
				texts.append(text).append('\n');
			} else if (hint != null && hint.length() > 0) {
				texts.append('[').append(hint).append("]\n");
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}

	/** Saves what the screen shows as a PNG (needs the native graphics mode). */
	public static void screenshot(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// createBitmap rejects a zero size, which a view that was never laid out has.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
