/*
 * Robolectric tests of the income section: the personal data prompt, daily payouts and totals, the
 * month history, the collect flow with its quiz and failures, and pushes. Each test signs up a
 * fresh number, fills the AppServer with payouts or payment states, then refreshes through the
 * confirm dialog or a push and reads views back. setUp and signUp set the server, main and user
 * fields that the helpers share, so signUp must run before any helper that reads main or user.
 * setUp fixes the request interval at 1 to 31, and tearDown calls AppRunner.reset.
 */
package com.cysavik.CysaVik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.*;

import com.cysavik.CysaVik.base.ui.C2WActivity;
import com.cysavik.CysaVik.constants.URLConstants;
import com.cysavik.CysaVik.fragment.*;

import standin.AppServer;
import standin.User;

@RunWith(RobolectricTestRunner.class)
public class IncomeTest {

	private AppServer server;
	private Activity main;
	private User user;

	@Before
	public void setUp() throws Exception {
		server = AppRunner.server();
		// Robolectric's spinner calls its listener on every setSelection, Android's only on a change
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		// The collect test later expects out_of_interval to name 1 and 31.
		server.setConfig("requestLowerInterval", 1);
		server.setConfig("requestUpperInterval", 31);
	}

	@After
	public void tearDown() throws Exception {
		AppRunner.reset();
	}

	/**
	 * Returns whatever fragment fills R.id.section_fragment; callers cast it to the fragment they
	 * expect.
	 */
	private Object section() {
		return ((C2WActivity) main).getSupportFragmentManager().findFragmentById(R.id.section_fragment);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private String shown(int id) {
		return text(main.getWindow().getDecorView(), id);
	}

	/** Signs up, opens the income section and sends the personal data (postal null: left out). */
	private void signUp(String phone, String postal) throws Exception {
		main = AppRunner.signUp(phone, "Ana");
		// The app holds the full phone number, which is the key the server finds the user by.
		user = server.userByPhone(ChadApplication.INSTANCE.getUser_2().getUserPhone());
		AppRunner.sendPersonalData((C2WActivity) main, postal);
		AppRunner.idle(1500);
	}

	private void refresh() throws Exception {
		main.findViewById(R.id.income_refresh).performClick();
		// Refreshing asks for confirmation, and only the positive button starts the download.
		AppRunner.alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRunner.idle(1500);
	}

	/** Refreshes the payouts, opens the history and returns its row of the month of date. */
	private View month(LocalDate date) throws Exception {
		refresh();
		shadowOf(main).clickMenuItem(R.id.history);
		AppRunner.idle(1500);
		return row(date);
	}

	/**
	 * Matches the row whose textMonth equals the Spanish standalone month name, ignoring case, and
	 * skips rows without that view. It looks only at laid-out children, so a month scrolled out of
	 * view returns null.
	 */
	private View row(LocalDate date) {
		ListView months = ((IncomeHistoryFragment) section()).getListView();
		for (int i = 0; i < months.getChildCount(); i++) {
			View row = months.getChildAt(i);
			if (row.findViewById(R.id.textMonth) != null && text(row, R.id.textMonth)
					.equalsIgnoreCase(date.getMonth().getDisplayName(TextStyle.FULL_STANDALONE, new Locale("es")))) {
				return row;
			}
		}
		return null;
	}

	private static String state(View row) {
		TextView status = (TextView) row.findViewById(R.id.textStatus);
		// Text and colour together, for example "Pagado ff1565c0", the colour as ARGB hex.
		return status.getText() + " " + Integer.toHexString(status.getCurrentTextColor());
	}

	@Test
	public void personalDataAreAskedForThenIncomeOpens() throws Exception {
		// With no postal code the app stays on the optional data form and alerts for it, and the
		// server has stored no birth date.
		signUp("600100001", null);
		assertTrue(section() instanceof RegisterOptionalFragment);
		assertEquals(main.getString(R.string.com_fusiontic_debe_ingresar_codPostal), shadowOf(AppRunner.alert()).getMessage());
		assertNull(user.birthDate);

		((TextView) main.findViewById(R.id.edit_postal)).setText("28001");
		main.findViewById(R.id.btn_register_optional).performClick();
		AppRunner.idle(1500);
		// Once the postal code is entered, the server holds all the personal data, the rest from
		// what sendPersonalData filled in.
		assertEquals("1990-03-07 Hombre 28001 2", user.birthDate + " " + user.sex + " " + user.postCode + " " + user.children);
		assertTrue(section() instanceof IncomeFragment);
		assertTrue(main.findViewById(R.id.layout_income_retribuciones).isShown());
	}

	@Test
	public void earningsShowTheDaysAndTotalsAfterRefresh() throws Exception {
		signUp("600100002", "28002");
		LocalDate today = LocalDate.now();
		server.addDailyPayout(user.id, today.withDayOfMonth(2), 0.25);
		server.addDailyPayout(user.id, today.withDayOfMonth(17), 0.5);
		server.addDailyPayout(user.id, today.minusMonths(1), 1.0);
		refresh();
		// The current month adds 0.25 and 0.5 to 0.75; the total also counts last month's 1.0,
		// giving 1.75.
		assertEquals("Mes en curso 0.75€ 1.75€", shown(R.id.income_current_month) + " " + shown(R.id.income_current) + " " + shown(R.id.income_total));
		ListView days = ((IncomeFragment) section()).getListView();
		// Child 0 is the first visible row, at position 1, and pairs day 2 with day 17 in its
		// second columns; daily amounts show three decimals, totals two.
		View row = days.getChildAt(0);
		// Scrolled to the row of the last day with a payout, (2, 17)
		assertEquals(1, days.getFirstVisiblePosition());
		assertEquals("2 0.250€ 17 0.500€", text(row, R.id.day) + " " + text(row, R.id.income) + " " + text(row, R.id.dayPrima) + " "
				+ text(row, R.id.incomePrima));
	}

	@Test
	public void historyShowsTheMonthStatesAndOpensAMonth() throws Exception {
		signUp("600100003", "28003");
		LocalDate now = LocalDate.now(), last = now.minusMonths(1), before = now.minusMonths(2);
		server.addDailyPayout(user.id, last.withDayOfMonth(3), 1.0);
		server.addDailyPayout(user.id, before.withDayOfMonth(5), 2.0);
		// State 4 for the month before last, keyed by month and year, shows as "Pagado"; last
		// month, with a payout and no state, is pending, and the current month is grey.
		server.setPaymentState(user.id, before.format(DateTimeFormatter.ofPattern("MM-yyyy")), 4);
		View row = month(before);
		assertEquals("Pagado ff1565c0", state(row));
		assertEquals("Pendiente de solicitar ff2e7d32", state(row(last)));
		assertEquals("Mes en curso ffaaaaaa", state(row(now)));

		row.performClick();
		AppRunner.idle(500);
		String name = before.getMonth().getDisplayName(TextStyle.FULL, new Locale("es"));
		// An opened month shows its capitalised Spanish name and its total, 2.00€, and the child
		// at index 4 holds day 5.
		assertEquals(name.substring(0, 1).toUpperCase() + name.substring(1) + " 2.00€", shown(R.id.income_current_month) + " " + shown(R.id.income_current));
		assertEquals("5 2.000€", text(((IncomeFragment) section()).getListView().getChildAt(4), R.id.day) + " "
				+ text(((IncomeFragment) section()).getListView().getChildAt(4), R.id.income));
	}

	@Test
	public void aPayoutGoesOutAfterTheQuiz() throws Exception {
		signUp("600100004", "28004");
		LocalDate last = LocalDate.now().minusMonths(1);
		// One payout of 1.5 a month ago, the month that is collected below.
		server.addDailyPayout(user.id, last, 1.5);
		month(last).performClick();
		AppRunner.idle(500);
		shadowOf(main).clickMenuItem(R.id.collect);
		Activity collect;
		synchronized (server) {
			// The screen opens while the server still holds the questions
			collect = AppRunner.follow(AppRunner.nextStarted());
		}
		AppRunner.idle(1000);
		ListView quiz = (ListView) collect.findViewById(android.R.id.list);
		// Each of the three questions gets its second option; setSelection scrolls the row into
		// view and the child index is taken relative to the first visible position.
		for (int i = 0; i < 3; i++) {
			quiz.setSelection(i);
			AppRunner.idle(100);
			((RadioGroup) quiz.getChildAt(i - quiz.getFirstVisiblePosition()).findViewById(R.id.rgRespuestas)).getChildAt(1).performClick();
		}
		String url = URLConstants.URL_APP_SERVER;
		// Port 1 on the local host makes the payment request fail; the URL is restored right after
		// so later requests reach the server.
		URLConstants.URL_APP_SERVER = "http://127.0.0.1:1/servPush";
		collect.findViewById(R.id.btnPayment).performClick();
		AppRunner.idle(1000);
		URLConstants.URL_APP_SERVER = url;
		assertEquals(collect.getString(R.string.error_disconnected_from_server), ShadowToast.getTextOfLatestToast());

		synchronized (server) {
			// While the server holds the answers the screen stays live, the button waiting disabled
			collect.findViewById(R.id.btnPayment).performClick();
			assertFalse(collect.findViewById(R.id.btnPayment).isEnabled());
		}
		AppRunner.idle(1000);
		// The server recorded one answer for each of the three questions.
		assertEquals("[2, 7, 12]", user.answers.toString());
		((RadioButton) collect.findViewById(R.id.rbtnFundation)).setChecked(true);
		((Spinner) collect.findViewById(R.id.spin_fundaciones)).setSelection(1);
		AppRunner.idle(200);
		// With the lower bound at 32 the app refuses the payment, and the toast still names 1 and
		// 31.
		server.setConfig("requestLowerInterval", 32);
		collect.findViewById(R.id.btnPayment).performClick();
		AppRunner.idle(1000);
		assertEquals(collect.getString(R.string.out_of_interval, 1, 31), ShadowToast.getTextOfLatestToast());

		// Back at 1 the payment goes through, the screen finishes, and the server's payment for
		// that month holds state 3, foundation 2 and balance 1.5.
		server.setConfig("requestLowerInterval", 1);
		collect.findViewById(R.id.btnPayment).performClick();
		AppRunner.idle(1000);
		assertTrue(collect.isFinishing());
		User.Payment pay = user.payments.get(last.format(DateTimeFormatter.ofPattern("MM-yyyy")));
		assertEquals("3 2 1.5", pay.estado + " " + pay.idFoundation + " " + pay.saldo);
	}

	@Test
	public void pushesRefreshThePayoutsOrNotify() throws Exception {
		signUp("600100005", "28005");
		// The retributions push refreshes the payouts, bringing day 4's 0.25 on screen.
		server.addDailyPayout(user.id, LocalDate.now().withDayOfMonth(4), 0.25);
		Bundle push = new Bundle();
		push.putString("type", "retributions");
		AppRunner.push(push);
		AppRunner.idle(1500);
		assertEquals("0.25€", shown(R.id.income_current));
		// A mandatory push reloads every day, also one before the last day the phone holds
		server.addDailyPayout(user.id, LocalDate.now().withDayOfMonth(2), 0.5);
		push.putString("mandatory", "1");
		AppRunner.push(push);
		AppRunner.idle(1500);
		assertEquals("0.75€", shown(R.id.income_current));

		NotificationManager notifications = (NotificationManager) main.getSystemService(Activity.NOTIFICATION_SERVICE);
		// A payment state push for state 4 raises a notification whose ticker ends with the same
		// "Pagado" the history shows.
		push.putString("type", "newPaymentState");
		push.putString("month", "3");
		push.putString("state", "4");
		AppRunner.push(push);
		AppRunner.idle(1500);
		assertTrue(shadowOf(notifications).getAllNotifications().get(0).tickerText.toString().endsWith(": Pagado"));

		push.putString("type", "systemMessage");
		// The plus signs in the content come out as spaces in the notification ticker.
		push.putString("content", "Hola+a+todos");
		AppRunner.push(push);
		assertEquals("Hola a todos", shadowOf(notifications).getAllNotifications().get(0).tickerText);
	}
}
