// Stand-in for InMobi's IMBanner, not the real SDK: no ad is ever served, every load ends in
// onBannerRequestFailed(NO_FILL), posted on the main looper unless stopLoading came first.
package com.inmobi.monetization;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

public class IMBanner extends RelativeLayout {

	private IMBannerListener listener;

	public IMBanner(Activity activity, String appId, int slotSize) {
		super(activity);
	}

	public void setAppId(String appId) {
	}

	public void setRefreshInterval(int seconds) {
	}

	public void setAdSize(int slotSize) {
	}

	public void setIMBannerListener(IMBannerListener listener) {
		this.listener = listener;
	}

	public void loadBanner() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onBannerRequestFailed(IMBanner.this, IMErrorCode.NO_FILL);
				}
			}
		});
	}

	public void stopLoading() {
		listener = null;
	}
}
