/*
 * Drives one banner campaign through a connection loss. With the server unreachable and the device
 * offline, opening a chat stores the banner impression as one pending event; reporting the
 * connection back sends it and empties the store. Then a store link in the banner, followed by a
 * pause and resume of the chat, records MARKET_OPEN, makes one more campaign request and has the
 * chat list try its network again.
 */
package com.cysavik.CysaVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.cysavik.CysaVik.base.entity.Contacto;
import com.cysavik.c2wsdk.ext.CysaVikComponent;
import com.cysavik.c2wsdk.service.DBManager;

import standin.AppServer;

/** Events the SDK could not send go out when the connection is back; a store visit is checked on return and the chat list told. */
@RunWith(RobolectricTestRunner.class)
public class AdPendingEventsTest {

	@Test
	public void pendingEventsGoOutOnReconnectAndStoreVisitsAreCheckedOnResume() throws Exception {
		AppServer server = AppRunner.server();
		server.addUser("34600444999", "Eva", null);
		AppRunner.phoneBook("Eva", "600444999");
		Map<String, Object> campaign = server.campaigns.addCampaign(2, "Tienda");
		campaign.put("web", server.campaigns.getBaseUrl() + "/campanas/banner.html");
		int id = ((Integer) campaign.get("idCampana")).intValue();
		server.campaigns.addSdk(6, "AdMob", "0");
		Activity main = AppRunner.signUp("600444001", "Fran");
		// Polls up to 20 s until both the contact list and the SDK's campaign table are filled, so
		// the chat has a contact and a campaign to show.
		for (long end = System.currentTimeMillis() + 20000; (ChadApplication.INSTANCE.getContactos().isEmpty()
				|| DBManager.getInstance(main).getCampanas(-1).isEmpty()) && System.currentTimeMillis() < end;) {
			AppRunner.idle(100);
		}

		// Offline: the banner's impression stays pending
		server.campaigns.setReachable(false);
		network(main, false);
		Contacto eva = ChadApplication.INSTANCE.getContactos().iterator().next();
		Activity chat = AppRunner.follow(new Intent(main, DetailActivity.class).putExtra("codigo", eva.getCodigo()));
		// Polls up to 10 s for the banner impression to be stored as pending instead of sent.
		for (long end = System.currentTimeMillis() + 10000; DBManager.getInstance(main).getPendingEvents().isEmpty() && System.currentTimeMillis() < end;) {
			AppRunner.idle(50);
		}
		assertEquals(1, DBManager.getInstance(main).getPendingEvents().size());

		server.campaigns.setReachable(true);
		// The connected broadcast lets the stored event go out; 500 ms are left for it to reach
		// the server.
		network(main, true);
		AppRunner.idle(500);
		assertTrue(server.campaigns.getEvents().contains("BANNER_IMPRESSION " + id));
		assertTrue(DBManager.getInstance(main).getPendingEvents().isEmpty());

		// The banner's store link, then back to the chat: the campaigns are checked again
		WebView banner = ((CysaVikComponent) chat.findViewById(R.id.cysavikComponent)).webAd;
		shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, "js-cysavik:openStore:com.example.shop");
		// Taken before the resume so that the assertion below counts exactly one new campaign
		// request.
		int requests = server.campaigns.getCampaignRequests();
		// Called here only to clear the log, so the later call lists just the networks tried after
		// the resume.
		AdNetworksTest.tried();
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(chat);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(chat);
		AppRunner.idle(1000);
		assertTrue(server.campaigns.getEvents().contains("MARKET_OPEN " + id));
		assertEquals(requests + 1, server.campaigns.getCampaignRequests());
		// the download tells the chat list behind that the SDK is prepared: its network is tried again
		assertEquals(Arrays.asList("AdMobSDK"), AdNetworksTest.tried());
	}

	/**
	 * Sets the active network to Wi-Fi, connected or not, and broadcasts the change; the 200 ms
	 * idle lets receivers run, and an interrupt is rethrown unchecked because the helper declares
	 * no exception.
	 */
	private static void network(Context context, boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED
				: NetworkInfo.State.DISCONNECTED));
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		try {
			AppRunner.idle(200);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
}
