// Stand-in for Google Mobile Ads' PublisherAdView (DoubleClick), not the real SDK: loads as the
// AdView stand-in does, so no ad is ever served and every load ends in no fill.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class PublisherAdView extends AdView {

	public PublisherAdView(Context context) {
		super(context);
	}

	public void setAdSizes(AdSize... adSizes) {
	}

	public void loadAd(PublisherAdRequest request) {
		// The request is ignored, unlike in the real view, which loads with it.
		loadAd((AdRequest) null);
	}
}
