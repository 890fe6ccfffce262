/*
 * Fetches the server's list of installed apps through ConnectorManager and mirrors each entry into
 * the local database through DBManager. It inserts sdk/app pairs it does not know and updates the
 * install date of known ones. The static downloadingInstalledApps flag is true while a call runs
 * and is set back to false after either the success path or a caught exception. Only a reply whose
 * code is 0 clears C2WSDK.needCallInstalledApps and calls gestionAppsInstalled("1").
 */
package com.cysavik.c2wsdk.command.ws;

import com.cysavik.c2wsdk.sdk.C2WSDK;
import com.cysavik.c2wsdk.service.ConnectorManager;
import com.cysavik.c2wsdk.service.DBManager;
import com.cysavik.c2wsdk.utils.C2WLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class WSAppsInstalledCommand {
	private static final String TAG = "WSAppsInstalledCommand";
	/**
	 * Static and package-visible, so every instance and other classes in the package see the same
	 * value.
	 */
	static boolean downloadingInstalledApps = false;
	
	public void getInstalledApps(boolean userC2W)
	{
		try 
		{
			downloadingInstalledApps = true;
			JSONObject jsonApps = ConnectorManager.getInstalledApps();
			if(jsonApps != null)
			{
				// getInt throws if "code" is missing; that exception is caught below and logged,
				// and C2WSDK.needCallInstalledApps stays unchanged.
				if(jsonApps.getInt("code") == 0)
				{
					DBManager dbManager = DBManager.getInstance(C2WSDK.getApp());
					
					/*Lista de apps  instaladas*/		
					if(jsonApps.has("respObj"))
					{
						JSONArray apps = jsonApps.getJSONArray("respObj");
						if(apps != null && apps.length() > 0)
						{
							for(int i = 0; i < apps.length(); i++)
							{
								JSONObject app = (JSONObject) apps.get(i);
								// Entries lacking any of ac, sdk or insDate are skipped. A
								// non-object element makes the cast above throw, which ends the
								// whole loop.
								if(app.has("ac") && app.has("sdk") && app.has("insDate"))
								{
									
									String idApp = app.getString("ac");
									int idSdk = app.getInt("sdk");
									String insDate = app.getString("insDate");					
									// checkSdkApp takes the sdk id as text, so idSdk + "" turns 12
									// into "12".
									if(!dbManager.checkSdkApp(idSdk+"", idApp))
									{										
										// The ac value fills both middle arguments.
										dbManager.insertSdkAppPreviouslyDownloaded(idSdk, idApp, idApp, insDate);																				
									}
									else
									{										
										dbManager.updateSdkAppPreviouslyDownloaded(idSdk, idApp, insDate);
									}
								}
							}
						}
					}
					//set flag to false
					C2WSDK.needCallInstalledApps = false;
					// Also reached when respObj is absent or empty, so an empty but successful
					// reply still clears the flag.
					dbManager.gestionAppsInstalled("1");
					
				}
			}
		}
		catch(Exception e)
		{
			C2WLog.i(TAG, e.toString());
		}
		downloadingInstalledApps = false;
	}
}
