// Stand-in for adgoji mraid's AdViewCore, not the real SDK: a plain view that never loads an ad.
package com.adgoji.mraid.adview;

import android.content.Context;
import android.view.View;

public class AdViewCore extends View {

	public interface OnAdDownload {

		void begin(AdViewCore sender);

		void end(AdViewCore sender);

		void noad(AdViewCore sender);

		void error(AdViewCore sender, String error);
	}

	protected OnAdDownload onAdDownload;

	public AdViewCore(Context context) {
		super(context);
	}

	public void setOnAdDownload(OnAdDownload onAdDownload) {
		this.onAdDownload = onAdDownload;
	}

	public void stopLoading() {
		onAdDownload = null;
	}
}
