/*
 * Drives sign-up through Robolectric against the in-JVM server that AppRunner.server() returns,
 * then checks what reached that server, the app's database and its in-memory contact map. Each
 * test starts the app with AppRunner.launch, and tearDown calls AppRunner.reset after every test.
 * The last test also calls reset and then onCreate in the middle, to check that a user who is
 * already registered opens straight on the main screen.
 */
package com.cysavik.CysaVik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;

import com.cysavik.CysaVik.constants.AppConstants;
import com.cysavik.CysaVik.service.DBManager;

import standin.AppServer;
import standin.User;

/** Sign-up, SMS validation, what the app fetches after it, and the start of a registered user. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	@After
	public void tearDown() throws Exception {
		// Runs after every test, pass or fail; the last test calls it in the middle as well, to
		// play a restart of the process.
		AppRunner.reset();
	}

	/**
	 * Returns the view's error when error is true and its text otherwise; String.valueOf turns a
	 * missing error into the string "null" instead of throwing, so a failed assertion shows a
	 * readable value.
	 */
	private static String text(Activity screen, int id, boolean error) {
		TextView view = (TextView) screen.findViewById(id);
		return String.valueOf(error ? view.getError() : view.getText());
	}

	@Test
	public void signUpRefusesEmptyFieldsShowsTheTermsAndRegisters() throws Exception {
		// With both fields empty the test expects the phone error; the name error is checked only
		// after a phone is typed, so the order of the two checks is part of what is asserted.
		Activity screen = AppRunner.launch();
		screen.findViewById(R.id.btn_register).performClick();
		assertEquals(screen.getString(R.string.com_fusiontic_debe_ingresar_telefono), text(screen, R.id.edit_phone, true));
		((TextView) screen.findViewById(R.id.edit_phone)).setText("600111222");
		screen.findViewById(R.id.btn_register).performClick();
		assertEquals(screen.getString(R.string.com_fusiontic_debe_ingresar_nombre), text(screen, R.id.edit_name, true));

		// Tapping the conditions text must start WebActivity with the terms address in the "url"
		// extra; Robolectric records the started intent instead of opening a page.
		screen.findViewById(R.id.text_conditions).performClick();
		Intent terms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), terms.getComponent().getClassName());
		assertEquals(screen.getString(R.string.url_conditions), terms.getStringExtra("url"));

		// The phone is typed with spaces and no prefix, yet the server finds the user under
		// 34600111222, so the app must strip the spaces and add the dialing code, sending country
		// "es" and ambassador code "1".
		AppRunner.register(screen, "600 111 222", "Ana");
		User user = AppRunner.server().userByPhone("34600111222");
		assertEquals("Ana", user.name);
		assertEquals("es", user.country);
		assertEquals("1", user.ambassadorCode);
		// A successful registration switches this same activity to its SMS code view rather than
		// starting another one.
		assertTrue(screen.findViewById(R.id.validation_code).isShown());
	}

	@Test
	public void smsValidationWithWrongCodeResendModifyAndTheIncomingSms() throws Exception {
		AppServer server = AppRunner.server();
		Activity screen = AppRunner.launch();
		AppRunner.register(screen, "600222333", "Bea");
		String first = server.lastSmsCode("34600222333");
		((TextView) screen.findViewById(R.id.validation_code)).setText(first.equals("11111") ? "22222" : "11111");
		screen.findViewById(R.id.btn_validate).performClick();
		// Lets the main looper run so the server's reply to the validation is handled before the
		// field's error is read.
		AppRunner.idle(1000);
		assertEquals(screen.getString(R.string.com_fusiontic_codigoNoValido), text(screen, R.id.validation_code, true));

		// Moves the main looper's clock ahead 151 seconds so the delayed resend button shows; the
		// second move of the same length reveals the modify button.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(151));
		assertTrue(screen.findViewById(R.id.btn_re_sms).isShown());
		screen.findViewById(R.id.btn_re_sms).performClick();
		AppRunner.idle(1000);
		// A resend must produce a new code on the server, not repeat the first one.
		assertNotEquals(first, server.lastSmsCode("34600222333"));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(151));
		assertTrue(screen.findViewById(R.id.btn_modificar_registro).isShown());
		screen.findViewById(R.id.btn_modificar_registro).performClick();
		AppRunner.idle(1000);
		// Modify goes back to the form with the phone and name typed earlier filled in again.
		assertEquals("600222333", text(screen, R.id.edit_phone, false));
		assertEquals("Bea", text(screen, R.id.edit_name, false));

		// Registers again so a fresh code exists on the server for the incoming SMS check.
		AppRunner.register(screen, "600222333", "Bea");
		String code = server.lastSmsCode("34600222333");
		// The SMS as the radio hands it over: a GSM deliver PDU with UCS-2 text
		byte[] text = ("Código: " + code).getBytes("UTF-16BE");
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(new byte[] { 0, 4, 5, (byte) 0x81, 0x21, 0x43, (byte) 0xF5, 0, 8, 0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0, (byte) text.length });
		pdu.write(text);
		// Delivers the SMS under the "pdus" extra, as the system broadcasts it; the app must read
		// the code out of the text and put it into the validation field itself.
		screen.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { pdu.toByteArray() }));
		AppRunner.idle(300);
		assertEquals(code, text(screen, R.id.validation_code, false));
		// The right code must lead to MainActivity and mark the user validated on the server.
		assertTrue(AppRunner.validate(screen, code) instanceof MainActivity);
		assertTrue(server.userByPhone("34600222333").validated);
	}

	@Test
	public void validatedUserGetsContactsAndConfigAndStartsOnTheMainScreen() throws Exception {
		AppServer server = AppRunner.server();
		// A user already on the server, with a three-byte avatar, gives the contact sync a contact
		// and an avatar file to fetch.
		User friend = server.addUser("34600444555", "Carla", new byte[] { 1, 2, 3 });
		// The first number, written with +34 and spaces, matches the server user; the second has
		// no account, so exactly one contact is expected after sign-up.
		AppRunner.phoneBook("Carla", "+34 600 444 555", "Dani", "600999999");
		server.setConfig("lastAppVersion", "9.0");
		server.setConfig("requestUpperInterval", Integer.valueOf(12));
		server.setConfig("textoCompartirAppShort", "Chatea y gana");
		// Impact values are keyed by the current month as MM-yyyy, so the same string is used for
		// the query further down.
		String month = new SimpleDateFormat("MM-yyyy").format(new Date());
		server.setImpactValue(month, 0.25, 0.5);

		Activity main = AppRunner.signUp("600333444", "Eva");
		assertTrue(main instanceof MainActivity);
		assertEquals(main.getString(R.string.update_app_available), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		assertEquals(1, ChadApplication.INSTANCE.getHshContactos().size());
		// The contact map is keyed by the full code id#phone@domain, built from the id the server
		// gave the friend.
		assertEquals("Carla", ChadApplication.INSTANCE.getHshContactos().get(friend.id + "#34600444555@messaging.example").getNombre());
		// The avatar file name joins the user's id and the server's avatar key, so a new key gives
		// a new file.
		assertTrue(new File(AppConstants.FILE_AVATAR, friend.id + "." + friend.avatarKey + ".jpg").exists());
		DBManager db = DBManager.getInstance();
		assertEquals("12", db.getParametroValue(AppConstants.PARAMETRO.REQ_UPPER_INTERVAL));
		assertEquals("Chatea y gana", db.getParametroValue(AppConstants.PARAMETRO.TXT_SHARE_APP_SHORT));
		// The stored config version must equal the server's current one, compared as strings.
		assertEquals(server.getConfigVersion() + "", db.getParametroValue(AppConstants.PARAMETRO.VERSION_CONFIG));
		// Opens the app's database file directly, read-only, to check the raw valor_impacto row
		// without going through DBManager.
		SQLiteDatabase file = SQLiteDatabase.openDatabase(main.getDatabasePath("CysaVik.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals("0.25", DatabaseUtils.stringForQuery(file, "SELECT valor_publi FROM valor_impacto WHERE grupo = ?", new String[] { month }));
		file.close();
		assertEquals("€", ChadApplication.INSTANCE.getUser_2().getUserCurrency());

		// The app starts again in a new process: the user is read back from the database
		AppRunner.reset();
		// onCreate is called by hand after reset, as the system would in a new process; launch
		// must then skip registration and open MainActivity.
		ChadApplication.INSTANCE.onCreate();
		assertTrue(AppRunner.launch() instanceof MainActivity);
	}
}
