// Stand-in for AdMarvel's AdMarvelInterstitialAds, not the real SDK: no ad is ever served,
// every request ends in onFailedToReceiveInterstitialAd(NO_AD_FOUND), posted on the main looper.
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class AdMarvelInterstitialAds {

	public interface AdMarvelInterstitialAdListener {

		void onRequestInterstitialAd();

		void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdkAdNetwork, String publisherId, AdMarvelAd adMarvelAd);

		void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdkAdNetwork, String publisherId, int errorCode, AdMarvelUtils.ErrorReason errorReason);

		void onClickInterstitialAd(String url);

		void onCloseInterstitialAd();

		void onAdmarvelActivityLaunched(AdMarvelActivity activity);

		void onAdMarvelVideoActivityLaunched(AdMarvelVideoActivity activity);
	}

	private static AdMarvelInterstitialAdListener listener;

	public AdMarvelInterstitialAds(Context context, int option1, int option2, int option3, int option4) {
	}

	public static void setListener(AdMarvelInterstitialAdListener adListener) {
		listener = adListener;
	}

	public static void setEnableClickRedirect(boolean enable) {
	}

	public void requestNewInterstitialAd(Context context, Map<String, Object> targetParams, final String partnerId, String siteId, Activity activity) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.ADMARVEL, partnerId, 204, AdMarvelUtils.ErrorReason.NO_AD_FOUND);
				}
			}
		});
	}

	public void displayInterstitial(Activity activity, AdMarvelUtils.SDKAdNetwork sdkAdNetwork, String publisherId, AdMarvelAd adMarvelAd) {
	}
}
