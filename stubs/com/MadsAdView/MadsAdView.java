// Stand-in for Mads' MadsAdView, not the real SDK: no ad is ever served, every update ends in
// noad, posted on the main looper unless stopLoading came first.
package com.MadsAdView;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;

import com.adgoji.mraid.adview.AdViewCore;
import com.adgoji.mraid.jsbridge.listeners.AdExpandListener;

public class MadsAdView extends AdViewCore {

	public MadsAdView(Context context, String zone) {
		super(context);
	}

	public void setMadsAdType(String type) {
	}

	public void useCloseButton(boolean use) {
	}

	/** No ad, so no close button. */
	public Button getCloseButton() {
		return null;
	}

	public void setAdExpandListener(AdExpandListener listener) {
	}

	public void setUpdateTime(int seconds) {
	}

	public void update() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (onAdDownload != null) {
					onAdDownload.noad(MadsAdView.this);
				}
			}
		});
	}
}
