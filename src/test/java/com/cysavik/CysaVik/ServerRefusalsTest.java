/*
 * Checks two refusals on the SMS validation screen: the server marks the user banned, and the
 * server cannot be reached. In both the user must stay unvalidated on the server, and each shows
 * its own message, an alert for the ban and a toast for the lost connection.
 */
package com.cysavik.CysaVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.widget.TextView;

import com.cysavik.CysaVik.constants.URLConstants;

import standin.User;

/** What the SMS validation screen does when the server refuses the user or does not answer. */
@RunWith(RobolectricTestRunner.class)
public class ServerRefusalsTest {

	@Test
	public void aBannedUserIsToldToWriteAndAMissingReplyIsReported() throws Exception {
		AppRunner.server();
		Activity screen = AppRunner.launch();
		AppRunner.register(screen, "600777001", "Ana");
		User user = AppRunner.server().userByPhone("34600777001");
		// The flag is set on the server's record after registration, so only the validation call
		// meets the ban.
		user.banned = true;
		TextView code = (TextView) screen.findViewById(R.id.validation_code);
		// The user taps the field (Robolectric keeps the activity's focus apart from the views')
		shadowOf(screen).setCurrentFocus(code);
		// The real code is typed, so the refusal comes from the ban and not from a wrong code.
		code.setText(user.smsCode);
		screen.findViewById(R.id.btn_validate).performClick();
		assertEquals(screen.getString(R.string.message_intent_validation), ((TextView) shadowOf(AppRunner.alert()).getView()).getText().toString());
		assertFalse(user.validated);

		AppRunner.alert().dismiss();
		user.banned = false;
		String url = URLConstants.URL_APP_SERVER;
		// Points the app at a closed local port for one click; the finally puts the address back
		// even if the click throws, since URL_APP_SERVER is a static field that later tests read.
		URLConstants.URL_APP_SERVER = "http://127.0.0.1:1/servPush";
		try {
			screen.findViewById(R.id.btn_validate).performClick();
			AppRunner.idle(1500);
		} finally {
			URLConstants.URL_APP_SERVER = url;
		}
		assertEquals(screen.getString(R.string.msg_no_connection), ShadowToast.getTextOfLatestToast());
		assertFalse(user.validated);
	}
}
