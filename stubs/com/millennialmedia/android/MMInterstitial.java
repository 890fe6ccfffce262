// Stand-in for Millennial Media's MMInterstitial, not the real SDK: no ad is ever served, every
// fetch ends in requestFailed, posted on the main looper.
package com.millennialmedia.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MMInterstitial implements MMAd {

	private RequestListener listener;

	public MMInterstitial(Context context) {
	}

	public void setApid(String apid) {
	}

	public void setMMRequest(MMRequest request) {
	}

	public void setListener(RequestListener listener) {
		this.listener = listener;
	}

	public void fetch() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.requestFailed(MMInterstitial.this, new MMException("No ad"));
				}
			}
		});
	}

	public boolean isAdAvailable() {
		return false;
	}

	public void display() {
	}
}
