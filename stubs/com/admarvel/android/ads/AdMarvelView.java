// Stand-in for AdMarvel's AdMarvelView, not the real SDK: no ad is ever served, every request
// ends in onFailedToReceiveAd(NO_AD_FOUND), posted on the main looper unless destroy came first.
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.Map;

public class AdMarvelView extends View {

	public interface AdMarvelViewListener {

		void onReceiveAd(AdMarvelView adView);

		void onFailedToReceiveAd(AdMarvelView adView, int errorCode, AdMarvelUtils.ErrorReason errorReason);

		void onClickAd(AdMarvelView adView, String url);

		void onRequestAd(AdMarvelView adView);

		void onExpand();

		void onClose();
	}

	private AdMarvelViewListener listener;

	public AdMarvelView(Context context) {
		super(context);
	}

	public static void pause(Activity activity, String partnerId, AdMarvelView adView) {
	}

	public void setListener(AdMarvelViewListener listener) {
		this.listener = listener;
	}

	public void setDisableAnimation(boolean disable) {
	}

	public void setEnableAutoScaling(boolean enable) {
	}

	public void setEnableClickRedirect(boolean enable) {
	}

	public void requestNewAd(Map<String, Object> targetParams, String partnerId, String siteId, Activity activity) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onFailedToReceiveAd(AdMarvelView.this, 204, AdMarvelUtils.ErrorReason.NO_AD_FOUND);
				}
			}
		});
	}

	public void focus() {
	}

	public void destroy() {
		listener = null;
	}
}
