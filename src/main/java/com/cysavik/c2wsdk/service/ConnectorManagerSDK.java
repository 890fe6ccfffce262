/*
 * Sends the SDK's registration and campaign requests to /SDKController instead of /controller,
 * using the parent's consultaPost, which still adds the common user, token and app fields. Each
 * request carries the SDK version "s.2.2".
 */
package com.cysavik.c2wsdk.service;

import android.app.Application;
import android.os.Build;

import com.cysavik.c2wsdk.beans.UserSdk;
import com.cysavik.c2wsdk.utils.StringUtils;

import java.util.Locale;

import org.json.JSONObject;

public class ConnectorManagerSDK extends ConnectorManager{
	
	private static final String TAG = "CysaVik-ConnectorManagerSDK";

	private static final String urlBase = "/SDKController";

	/**
	 * Sends the device details: the default locale's language code, e.g. "es", and the
	 * manufacturer and model as "Maker(Model)". Returns null on failure.
	 */
	public static JSONObject registerUser(UserSdk user) {

		PostParams params = new PostParams("registerUser");
		params.put("os", "Android");
		params.put("vSDK", "s.2.2");
		params.put("pais", StringUtils.formatNullStringBase64(user.getCodPais()));
		params.put("locale", Locale.getDefault().getLanguage());
		params.put("identificador", StringUtils.formatNullStringBase64(user.getIdentificador()));
		params.put("model", StringUtils.formatNullStringBase64(Build.MANUFACTURER+"("+Build.MODEL+")"));
		JSONObject buf = consultaPost(params, urlBase);

		return buf;

	}

	/**
	 * Sends validateSDK with only the country and the SDK version.
	 */
	public static JSONObject registerApp(Application app, String country) {
		JSONObject buf = null;
		PostParams params = new PostParams("validateSDK");
		params.put("country", country);

		params.put("vSDK", "s.2.2");

		buf = consultaPost(params, urlBase);

		return buf;
	}
	
	/** getCampaigns */
	public static JSONObject updateCampanas(String privateListCampaigns, String up) {
		PostParams params = new PostParams("getCampaigns");
		params.put("campaignVersions", privateListCampaigns);
		params.put("needSdks", "1");
		if (up != null) {
			params.put("up", up);
		}
		params.put("vSDK", "s.2.2");
		
		JSONObject obj = consultaPost(params, urlBase);
		return obj;
	}

}
