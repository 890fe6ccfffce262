/*
 * Robolectric tests that sign a user up through AppRunner against the test AppServer and check
 * what reaches the ad SDK. The first checks which app and local user the SDK holds. The second
 * checks that sending personal data brings one more campaign request, stores the readable campaign
 * and saves its banner. tearDown calls AppRunner.reset after every test.
 */
package com.cysavik.CysaVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.graphics.Bitmap;
import android.os.Environment;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.cysavik.c2wsdk.sdk.C2WSDK;
import com.cysavik.c2wsdk.service.DBManager;

import standin.AppServer;

/** The ad SDK as the app joins it: its start with the user, and the campaigns it downloads. */
@RunWith(RobolectricTestRunner.class)
public class AdCampaignsTest {

	@After
	public void tearDown() throws Exception {
		AppRunner.reset();
	}

	@Test
	public void signedUpUserIsHandedToTheSdk() throws Exception {
		AppServer server = AppRunner.server();
		AppRunner.signUp("600222001", "Ana");
		assertSame(ChadApplication.INSTANCE, C2WSDK.getApp());
		// The server keys users by the number with its 34 prefix, so "600222001" is looked up as
		// "34600222001", and the SDK's local user id must equal that server id.
		assertEquals(server.userByPhone("34600222001").id, C2WSDK.getLocalUser().getUserId());
	}

	@Test
	public void personalDataBringTheCampaignsAndTheirMedia() throws Exception {
		AppServer server = AppRunner.server();
		// Sign-up itself triggers one campaign request, so requests is the count expected once
		// that request is done; the loop below waits for it so the later check counts only the
		// request caused by personal data.
		int requests = server.campaigns.getCampaignRequests() + 1;
		SherlockFragmentActivity main = (SherlockFragmentActivity) AppRunner.signUp("600222002", "Bea");
		// This wait has no time limit, so the test hangs if sign-up never asks for campaigns.
		while (server.campaigns.getCampaignRequests() < requests) {
			AppRunner.idle(50);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 4 by 4 PNG gives known bytes to compare with the downloaded banner file.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		server.campaigns.putMedia("b2.png", png.toByteArray());
		// A campaign the SDK can't read is skipped, not the ones after it
		server.campaigns.addCampaign(0, "Rota").put("latitud", "n/a");
		Map<String, Object> campaign = server.campaigns.addCampaign(0, "Bebida");
		campaign.put("banner", "b2.png");

		AppRunner.sendPersonalData(main, "28001");

		// The SDK is expected to save banners in this folder under external storage.
		File banner = new File(Environment.getExternalStorageDirectory(), ".CysaVikSDK-Campaigns/b2.png");
		// Polls for up to 20000 ms, 20 seconds, until the SDK's database holds a campaign, then
		// goes on to the checks either way.
		for (long end = System.currentTimeMillis() + 20000; DBManager.getInstance(main).getCampanas(-1).isEmpty() && System.currentTimeMillis() < end;) {
			AppRunner.idle(100);
		}
		// Exactly one request after the sign-up one, so personal data asked for campaigns once.
		assertEquals(requests + 1, server.campaigns.getCampaignRequests());
		// The first stored campaign is "Bebida", so "Rota", whose latitud is not a number, was not
		// stored before it.
		assertEquals("Bebida", DBManager.getInstance(main).getCampanas(-1).get(0).getNombre());
		assertTrue(java.util.Arrays.equals(png.toByteArray(), Files.readAllBytes(banner.toPath())));
		assertEquals(1, server.campaigns.getInstalledAppsRequests());
	}
}
