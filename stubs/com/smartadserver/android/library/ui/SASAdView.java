// Stand-in for Smart AdServer's SASAdView, not the real SDK: no ad is ever served, every load
// ends in adLoadingFailed, posted on the main looper. With no ad, no state ever changes.
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.smartadserver.android.library.model.SASAdElement;

public class SASAdView extends RelativeLayout {

	public interface AdResponseHandler {

		void adLoadingCompleted(SASAdElement adElement);

		void adLoadingFailed(Exception e);
	}

	public interface OnStateChangeListener {

		void onStateChanged(StateChangeEvent event);
	}

	public static class StateChangeEvent {

		private final int type;

		public StateChangeEvent(int type) {
			this.type = type;
		}

		public int getType() {
			return type;
		}
	}

	public SASAdView(Context context) {
		super(context);
	}

	public void loadAd(int siteId, String pageId, int formatId, boolean master, String target, final AdResponseHandler handler) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (handler != null) {
					handler.adLoadingFailed(new Exception("No ad"));
				}
			}
		});
	}

	/**
	 * Drops the listener; the real SASAdView registers it and reports state changes to it.
	 */
	public void addStateChangeListener(OnStateChangeListener listener) {
	}

	public void removeStateChangeListener(OnStateChangeListener listener) {
	}
}
