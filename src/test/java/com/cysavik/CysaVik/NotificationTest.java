/*
 * Checks both ways the app announces a message for a chat that isn't on screen. While no running
 * task is set, a message from Bea must raise a system notification with her name as title and the
 * message as text. Once a task whose top activity is MainActivity is set and the Contacts section
 * shows, the next message must appear in an in-app banner with the sender and the text.
 */
package com.cysavik.CysaVik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/** Job: a message for a chat that isn't on screen is announced, by the system or in the app. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

	@Test
	public void notificationWhenHiddenBannerWhenInFront() throws Exception {
		OtherPhone bea = OtherPhone.signUp("34600222333", "Bea");
		AppRunner.phoneBook("Bea", "+34600222333");
		Activity main = AppRunner.signUp("600111222", "Ana");
		AppRunner.online();
		String ana = ChadApplication.INSTANCE.getUser_2().getCodigo();

		// No task of the app on top: it is in the background
		bea.send(ana, "messageSend", "Hola Ana", "7");
		bea.next("messageConfirmReceive");
		AppRunner.idle(500);
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// Index 0 is the notification raised for the first message.
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Bea", shadowOf(notification).getContentTitle());
		assertEquals("Hola Ana", shadowOf(notification).getContentText());

		// The app in front, on its contacts section
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(main, MainActivity.class);
		// Setting a task whose top activity is MainActivity is what makes the app count as in
		// front for the second message.
		shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		((SherlockFragmentActivity) main).getSupportActionBar().setSelectedNavigationItem(1);
		AppRunner.idle(500);
		// A new packet id, "8", keeps this message separate from the first one.
		bea.send(ana, "messageSend", "¿Vienes?", "8");
		bea.next("messageConfirmReceive");
		AppRunner.idle(500);
		// The banner views are looked up from the window's decor view and must show the newest
		// message and its sender.
		TextView banner = (TextView) main.getWindow().getDecorView().findViewById(R.id.notification_contact_m);
		assertEquals("¿Vienes?", banner.getText().toString());
		assertEquals("Bea", ((TextView) main.getWindow().getDecorView().findViewById(R.id.notification_contact)).getText().toString());
	}
}
