package com.cysavik.c2wsdk.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.app.Application;

import com.cysavik.c2wsdk.beans.UserSdk;
import com.cysavik.c2wsdk.service.DBManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class C2WSDKTest {

	@Test
	public void registerAppKeepsTheAppAndLoadsTheStoredUser() {
		Application app = RuntimeEnvironment.getApplication();
		C2WSDK.registerApp(app);
		assertSame(app, C2WSDK.getApp());
		assertEquals(app.getPackageName(), C2WSDK.getPackageName());
		assertNull(C2WSDK.getLocalUser());

		UserSdk user = new UserSdk();
		user.setUserId(42);
		user.setRegistrado("1");
		user.setSequentialId("7");
		DBManager.getInstance(app).registerUser(user);

		C2WSDK.registerApp(app);
		assertEquals(42, C2WSDK.getLocalUser().getUserId());
		assertEquals("1", C2WSDK.getLocalUser().getRegistrado());
		assertEquals("7", C2WSDK.getLocalUser().getSequentialId());
	}
}
