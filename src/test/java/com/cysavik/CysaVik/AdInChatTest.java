package com.cysavik.CysaVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import com.cysavik.c2wsdk.ext.CysaVikComponent;

import standin.AppServer;

/** An own campaign in a chat: its steps, the events the stand-in gets, the money they earn, and what the contact is told; the campaigns before it give way to it through the chat screen's "next ad" and "finished" broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AdInChatTest {

	@Test
	public void campaignStepsInAChatReachTheServerAndEarnMoney() throws Exception {
		AppServer server = AppRunner.server();
		OtherPhone carla = OtherPhone.signUp("34600333999", "Carla");
		AppRunner.phoneBook("Carla", "600333999");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		for (String name : new String[] { "b3.png", "b4.png", "b5.png" }) {
			server.campaigns.putMedia(name, png.toByteArray());
		}
		for (String name : new String[] { "v3_43.mp4", "v3_169.mp4", "v4_43.mp4", "v4_169.mp4" }) {
			server.campaigns.putMedia(name, new byte[] { 1 });
		}
		String landing = server.campaigns.getBaseUrl() + "/landing";
		// shown first: one the server drops (the next ad is asked for), then one whose cycle ends (finished)
		Map<String, Object> dropped = server.campaigns.addCampaign(0, "Playa");
		dropped.put("banner", "b5.png");
		Map<String, Object> ending = server.campaigns.addCampaign(4, "Museo");
		ending.put("banner", "b4.png");
		ending.put("videoH", "v4.mp4");
		ending.put("firstDelay", Integer.valueOf(1));
		ending.put("consumers", Arrays.asList());
		Map<String, Object> campaign = server.campaigns.addCampaign(4, "Viaje");
		campaign.put("banner", "b3.png");
		campaign.put("videoH", "v3.mp4");
		campaign.put("webAmpliada", server.campaigns.getBaseUrl() + "/campanas/spot.html");
		campaign.put("firstDelay", Integer.valueOf(1));
		campaign.put("consumers", Arrays.asList(Integer.valueOf(0), Integer.valueOf(1), Integer.valueOf(4)));
		campaign.put("landings", Arrays.asList(landing));
		// Events reach the server as "TYPE id", so this id matches the events of "Viaje".
		int id = ((Integer) campaign.get("idCampana")).intValue();

		Activity main = AppRunner.signUp("600333001", "Dani");
		// Waits up to 20 s for the contacts and for all three campaigns to be stored.
		for (long end = System.currentTimeMillis() + 20000; (ChadApplication.INSTANCE.getContactos().isEmpty()
				|| com.cysavik.c2wsdk.service.DBManager.getInstance(main).getCampanas(-1).size() < 3) && System.currentTimeMillis() < end;) {
			AppRunner.idle(100);
		}
		AppRunner.online();
		Activity chat = AppRunner.follow(new Intent(main, DetailActivity.class).putExtra("codigo", carla.code));
		CysaVikComponent component = (CysaVikComponent) chat.findViewById(R.id.cysavikComponent);
		VideoView video = (VideoView) component.findViewById(com.cysavik.c2wsdk.R.id.videoAdAmp);
		// The banner impression of "Playa" must reach the server before the campaign is removed
		// there.
		awaitEvents(server, "BANNER_IMPRESSION " + dropped.get("idCampana"));
		// its banner impact is answered -3 ("next ad"), then the spot of the next one ends its cycle ("finished")
		server.campaigns.removeCampaign(((Integer) dropped.get("idCampana")).intValue());
		awaitEvents(server, "SPOT_IMPRESSION " + ending.get("idCampana"));
		// The shadow VideoView plays nothing, so the end of the spot is signalled by calling its
		// completion listener.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		// "Museo" has no consumers. Ending its spot sends the contact finGanandoDinero.
		assertNotNull(carla.next("finGanandoDinero"));
		awaitEvents(server, "BANNER_IMPRESSION " + id, "BANNER_IMPACT " + id, "SPOT_IMPRESSION " + id);

		// The video spot plays to its end, then the page spot opens; its link opens the landing full screen
		assertTrue(video.isShown());
		// while a spot plays the contact sees the user is winning money
		assertNotNull(carla.next("ganandoDinero"));
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		awaitEvents(server, "SPOT_IMPACT " + id);
		AppRunner.idle(300);
		WebView spot = component.webAdAmp;
		assertTrue(spot.isShown());
		// Simulates the spot page's link. After "openAdWebAll:" the URL carries the address to
		// open full screen.
		shadowOf(spot).getWebViewClient().shouldOverrideUrlLoading(spot, "js-cysavik:openAdWebAll:" + landing);
		AppRunner.idle(300);
		assertEquals(View.VISIBLE, component.webAdFull.getVisibility());
		assertEquals(landing, shadowOf(component.webAdFull).getLastLoadedUrl());
		awaitEvents(server, "FULL " + id);
		AppRunner.idle(500);
		component.findViewById(com.cysavik.c2wsdk.R.id.btnCloseAdFull).performClick();
		// Closing the full-screen landing tells the contact again that earning has ended.
		assertNotNull(carla.next("finGanandoDinero"));
		// banner impact 0.002, spot impact and landing 0.005 each
		assertEquals(0.012, server.userByPhone("34600333001").totalPayouts(), 1e-9);
	}

	/**
	 * Polls up to 10 s until every event is in the server's list, in any order. It then asserts,
	 * with the list as the failure message.
	 */
	private static void awaitEvents(AppServer server, String... events) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; !server.campaigns.getEvents().containsAll(Arrays.asList(events))
				&& System.currentTimeMillis() < end;) {
			AppRunner.idle(50);
		}
		assertTrue(server.campaigns.getEvents().toString(), server.campaigns.getEvents().containsAll(Arrays.asList(events)));
	}
}
