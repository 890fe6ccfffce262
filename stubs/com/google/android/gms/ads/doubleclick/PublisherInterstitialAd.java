// Stand-in for Google Mobile Ads' PublisherInterstitialAd (DoubleClick), not the real SDK: loads as
// the InterstitialAd stand-in does, so no ad is ever served and every load ends in no fill.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class PublisherInterstitialAd extends InterstitialAd {

	public PublisherInterstitialAd(Context context) {
		super(context);
	}

	public void loadAd(PublisherAdRequest request) {
		// The request is ignored, unlike in the real interstitial, which loads with it.
		loadAd((AdRequest) null);
	}
}
