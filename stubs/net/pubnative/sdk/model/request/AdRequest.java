// Stand-in for PubNative's AdRequest, not the real SDK: it only holds the request parameters.
package net.pubnative.sdk.model.request;

import android.content.Context;

import net.pubnative.sdk.model.AdFormat;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {

	private final Map<String, String> params = new HashMap<String, String>();

	public AdRequest(String appToken, AdFormat format) {
		params.put("app_token", appToken);
	}

	public void fillInDefaults(Context context) {
	}

	public void setIconSize(int width, int height) {
	}

	public void setBannerSize(int width, int height) {
	}

	public Map<String, String> getParams() {
		return params;
	}
}
