/*
 * Registers the device as an SDK user. It builds a UserSdk from a device-derived identifier and
 * the given country code and sends it through ConnectorManagerSDK. On a reply containing "LOGIN
 * OK", it stores the user id, sequential id and registered flag through DBManager and returns that
 * user. A call that finds the static working flag set returns null at once, and the flag is
 * cleared in finally. Every failure path also returns null.
 */
package com.cysavik.c2wsdk.command.ws;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.cysavik.c2wsdk.beans.UserSdk;
import com.cysavik.c2wsdk.sdk.C2WSDK;
import com.cysavik.c2wsdk.service.ConnectorManagerSDK;
import com.cysavik.c2wsdk.service.DBManager;
import com.cysavik.c2wsdk.utils.C2WLog;

import java.util.UUID;

import org.json.JSONObject;

public class WSRegisterUserCommand {
	
	private static final String TAG = "C2WSDK-WSRegisterUserCommand";
	private Application app;
	private DBManager dbManager;
	/**
	 * Static, so the guard spans all instances rather than one object.
	 */
	private static boolean working = false;


	public UserSdk registerUser(String country) 
	{
		if (working)
			return null;

		working = true;
		// app must be set before getIdentificador runs, because that method reads it.
		app = C2WSDK.getApp();
		dbManager = DBManager.getInstance(app);
		UserSdk registeredUser = null;
				
		try 
		{
			//Crear usuario SDK
			UserSdk user = new UserSdk();
			user.setIdentificador(getIdentificador());
			user.setCodPais(country);
			JSONObject obj = ConnectorManagerSDK.registerUser(user);
			// optInt falls back to -1, so a missing or non-numeric code is rejected, while any
			// code of 0 or more is accepted.
			if(obj!=null && (obj.optInt("code", -1)>=0))
			{
				// getJSONObject throws when respObj is missing; the catch logs it and the method
				// returns null.
				JSONObject respObj = obj.getJSONObject("respObj");
				// contains, not equals, so any result text that includes "LOGIN OK" counts as
				// success.
				if(respObj!=null && respObj.optString("result").contains("LOGIN OK"))
				{
					// optInt yields 0 when idUser is absent.
					int userId = respObj.optInt("idUser");
					user.setUserId(userId);
					user.setSequentialId(respObj.optString("sequentialId", ""));
					user.setRegistrado("1");
					dbManager.registerUser(user);
					registeredUser = user;
				}
			}
		} 
		catch (Exception e) 
		{
			C2WLog.e(TAG, "Error: " + e.getMessage() + " --- " + e.toString());
		} 
		finally {
			working = false;
		}
		return registeredUser;
	}
	
	/**
	 * Builds a UUID whose high 64 bits come from the ANDROID_ID hash and whose low 64 bits pack
	 * the device-id hash above the SIM serial hash. Prefixing with "" turns a null value into the
	 * text "null", so hashCode never runs on null. A SecurityException from TelephonyManager
	 * propagates to the catch in registerUser.
	 */
	private String getIdentificador()
	{		
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		final String tmDevice, tmSerial, android_id, deviceId;
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		android_id = "" + android.provider.Settings.Secure.getString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

		UUID deviceUuid = new UUID(android_id.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		deviceId = deviceUuid.toString();
		return deviceId;
	}
}
