// Stand-in for Smaato's BannerView, not the real SDK: no ad is ever served, every load ends in
// onReceiveAd with an ERROR banner, posted on the main looper.
package com.smaato.soma;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.smaato.soma.bannerutilities.constant.BannerStatus;

import java.util.ArrayList;
import java.util.List;

public class BannerView extends BaseView implements AdDownloaderInterface {

	private final AdSettings adSettings = new AdSettings();
	private final List<AdListenerInterface> listeners = new ArrayList<AdListenerInterface>();

	public BannerView(Context context) {
		super(context);
	}

	public AdSettings getAdSettings() {
		return adSettings;
	}

	public void setAutoReloadFrequency(int seconds) {
	}

	public void addAdListener(AdListenerInterface listener) {
		listeners.add(listener);
	}

	public void setBannerStateListener(BannerStateListener listener) {
	}

	public void asyncLoadNewBanner() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				ReceivedBannerInterface noAd = new ReceivedBannerInterface() {
					public BannerStatus getStatus() {
						return BannerStatus.ERROR;
					}

					public String getErrorCode() {
						return "NO_AD_AVAILABLE";
					}

					public String getErrorMessage() {
						return "No ad";
					}
				};
				for (AdListenerInterface listener : listeners) {
					try {
						listener.onReceiveAd(BannerView.this, noAd);
					} catch (Exception e) {
					}
				}
			}
		});
	}

	public static class AdSettings {

		public void setPublisherId(long publisherId) {
		}

		public void setAdspaceId(long adspaceId) {
		}

		public void setAdType(AdType adType) {
		}

		public void setAdDimension(AdDimension adDimension) {
		}
	}
}
