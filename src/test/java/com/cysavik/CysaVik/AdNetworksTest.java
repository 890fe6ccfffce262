/*
 * Checks, through the SDK's log tags, the order in which the server's ad networks are tried. After
 * sign-up the chat list tries those whose list holds 0; once personal data is sent from the Income
 * tab, those holding 3. Each answers no ad, so the component's first child stays hidden and no
 * campaign event reaches the server.
 */
package com.cysavik.CysaVik;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import standin.AppServer;

/** The ad networks of the chat list and the Income section: each answers "no ad" and the next one is tried. */
@RunWith(RobolectricTestRunner.class)
public class AdNetworksTest {

	@Test
	public void networksOfTheScreenAreTriedInTurn() throws Exception {
		AppServer server = AppRunner.server();
		server.campaigns.addSdk(6, "AdMob", "0,3");
		server.campaigns.addSdk(11, "Millennial", "0");
		server.campaigns.addSdk(3, "Smaato", "3");
		server.campaigns.addSdk(13, "DFP", "0,3");
		SherlockFragmentActivity main = (SherlockFragmentActivity) AppRunner.signUp("600777001", "Hugo");
		AppRunner.idle(500);
		assertEquals(Arrays.asList("AdMobSDK", "MillenialMediaSDK", "GoogleSDK"), tried());
		assertEquals(View.GONE, ((ViewGroup) main.findViewById(R.id.cysavikComponent)).getChildAt(0).getVisibility());

		AppRunner.sendPersonalData(main, "28001");
		AppRunner.idle(1500);
		assertEquals(Arrays.asList("AdMobSDK", "SmaatoSDK", "GoogleSDK"), tried());
		assertEquals(0, server.campaigns.getEvents().size());
	}

	/** The networks that logged since the last call, in turn. */
	static List<String> tried() {
		// Consecutive entries of one tag count once and SDKTarget is skipped: tags SDK-AdMobSDK,
		// SDK-AdMobSDK, SDK-SDKTarget, SDK-GoogleSDK give [AdMobSDK, GoogleSDK].
		List<String> tried = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			String name = item.tag.replace("SDK-", "");
			if (item.tag.startsWith("SDK-") && !name.equals("SDKTarget") && (tried.isEmpty() || !tried.get(tried.size() - 1).equals(name))) {
				tried.add(name);
			}
		}
		// Clearing the log makes the next call see only later entries.
		ShadowLog.clear();
		return tried;
	}
}
