/*
 * Checks the group's notification checkboxes against two stores: the push alert map the server
 * keeps per user, and the conversation saved through DBManager. Activating notifications must set
 * the server value to "1", and silencing must set it to "2"; vibration is only toggled. After the
 * info screen is reopened, all three boxes must show their new state. The stored conversation must
 * carry alerts "2" and the flipped vibration flag.
 */
package com.cysavik.CysaVik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Test;

import android.app.Activity;
import android.widget.CheckBox;

import com.cysavik.CysaVik.base.entity.Conversacion;
import com.cysavik.CysaVik.service.DBManager;

/** Job: the group's notification settings, sent to the server and kept. */
public class GroupSettingsTest extends Groups {

	@Test
	public void notificationSettings() throws Exception {
		threeUsers("05");
		String code = create(newGroup("Amigos", "Bea", "Carlos"));
		Activity screen = info();
		assertTrue(shadowOf(screen).clickMenuItem(R.id.edit_group));
		AppRunner.idle(200);
		CheckBox active = (CheckBox) screen.findViewById(R.id.checkboxGroupNotifActived);
		CheckBox silenced = (CheckBox) screen.findViewById(R.id.checkboxGroupSilenced);
		CheckBox vibrate = (CheckBox) screen.findViewById(R.id.checkboxVibracion);
		Map<String, String> alerts = AppRunner.server().userById(ChadApplication.INSTANCE.getUser_2().getId()).pushAlerts;
		// The server keys this group's alert as "2:" followed by the group code without its
		// domain.
		String key = "2:" + code.split("@")[0];
		active.performClick();
		AppRunner.idle(1000);
		assertEquals("1", alerts.get(key));
		silenced.performClick();
		AppRunner.idle(1000);
		assertEquals("2", alerts.get(key));
		// Vibration's starting state isn't fixed by the test, so it is read first and the later
		// checks expect its opposite.
		boolean vibrating = vibrate.isChecked();
		vibrate.performClick();
		AppRunner.idle(200);

		screen.finish();
		screen = info();
		assertTrue(shadowOf(screen).clickMenuItem(R.id.edit_group));
		AppRunner.idle(200);
		assertTrue(((CheckBox) screen.findViewById(R.id.checkboxGroupNotifActived)).isChecked());
		assertTrue(((CheckBox) screen.findViewById(R.id.checkboxGroupSilenced)).isChecked());
		assertEquals(!vibrating, ((CheckBox) screen.findViewById(R.id.checkboxVibracion)).isChecked());
		Conversacion stored = DBManager.getInstance().readChats().get(code);
		assertEquals("2", stored.getAlerts());
		// Traced: if the box started unchecked (vibrating false), it ends checked and "1" is
		// expected; otherwise "0".
		assertEquals(vibrating ? "0" : "1", stored.getAlertsVibrate());
	}
}
