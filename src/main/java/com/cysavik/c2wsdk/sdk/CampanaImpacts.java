/*
 * Reports a single campaign event to the server on a new thread and acts on the reply. execute
 * reads the campaign id, the event ordinal and optional extra data from a Bundle, may play an
 * alert sound, and sends the event through ConnectorManagerSDK. On a successful reply it records a
 * balance, removes or refreshes the campaign, and may ask for the next ad through C2WSDK.sbNextAd.
 * The constructor reads C2WSDK.getApp(), so registerApp must have run before an instance is
 * created.
 */
package com.cysavik.c2wsdk.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cysavik.c2wsdk.beans.Campana;
import com.cysavik.c2wsdk.service.ConnectorManagerSDK;
import com.cysavik.c2wsdk.service.DBManager;
import com.cysavik.c2wsdk.service.MapperManager;
import com.cysavik.c2wsdk.utils.AppUtils;
import com.cysavik.c2wsdk.utils.C2WLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CampanaImpacts{	
	private Context ctx;
	private DBManager dbManager;
	
	public CampanaImpacts(){
		this.ctx = C2WSDK.getApp();
		this.dbManager = DBManager.getInstance(this.ctx);
		}
    
	public void execute(final Bundle i){				
		Thread t = new Thread(new Runnable() { 			
			public void run() {
				int campaignId = i.getInt("campaign", -1);
				int campaignEvent = i.getInt("campaignEvent", -1);
				String extraData = i.getString("extraData");
				
				// Ids that are zero, negative or missing (-1) are passed to notificarExcepcion,
				// and no event is sent.
				if (campaignId <= 0){
					ConnectorManagerSDK.notificarExcepcion(new IllegalArgumentException("Incompatible campaign ID: " + campaignId));				
				} else {
					Campana.EVENT event;
					try {
						// An out-of-range ordinal, including the default -1, throws
						// ArrayIndexOutOfBoundsException, which is reported and ends the run.
						event = Campana.EVENT.values()[campaignEvent];
						if (event == null) {
							return;
						}
					} catch (Exception ex) {
						ConnectorManagerSDK.notificarExcepcion(new IllegalArgumentException("Incompatible campaign event ID: " + campaignEvent));
						return;
					}
					if(event.equals(Campana.EVENT.MARKET_DOWNLOAD)){
						Log.e("c2wdebug","event install");
					}
					
					Campana camp = CampanaImpacts.this.dbManager.getCampana(campaignId);
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CampanaImpacts.this.ctx);
					if (camp.isAlert(event) && preferences.getBoolean("cysavik_caja_registradora", true)){
						if (event.equals(Campana.EVENT.FULL)){
							if (extraData != null){
								ArrayList<String> landings = camp.getLandings();
								for (String land : landings){
									if (land.startsWith("contains:")){
										if (extraData.contains(land.substring(land.indexOf(":") + 1))){
											AppUtils.playAlert(CampanaImpacts.this.ctx);
											break;
										}
									} else {
										if (land.equals(extraData)){
											AppUtils.playAlert(CampanaImpacts.this.ctx);
											break;
										}
									}
								}
							}
						} else {
							AppUtils.playAlert(CampanaImpacts.this.ctx);
						}
					}
					
					JSONObject jsonEvent = null;

					// -2 remains when the request throws, including VerifyError, or when the reply
					// lacks "code"; the reply is then ignored.
					int result = -2;
					
					try {
						jsonEvent = ConnectorManagerSDK.notificarEventoCampana(camp, event, extraData);
						if (jsonEvent != null && jsonEvent.has("code")){
							result = jsonEvent.getInt("code");							
						}
					} catch (Exception e) {							
					} catch (VerifyError e) {
					
					}						
						
				    try{				
						// Outer code 0 means the request was accepted, and the inner respObj code
						// decides the action. jsonEvent is non-null here because result is 0 only
						// after it was read.
						if (result == 0 && jsonEvent.has("respObj")) {
							JSONObject subResponse = jsonEvent.getJSONObject("respObj");
							if (subResponse != null && subResponse.has("code")) {
								int intResult = subResponse.getInt("code");
								boolean needNextCampaigns = false;
								// An inner code above 0 counts as an impact, and -1 or -2 count
								// too for consumer events. MARKET_DOWNLOAD broadcasts any
								// retribution and deletes the campaign. FULL saves the balance
								// only when extraData matches a landing by the alert rule. Other
								// events always save it. Consumer -1 or -2 also request the next
								// ad.
								if (intResult > 0 || (intResult == -1 && camp.isConsumer(event)) || (intResult == -2 && camp.isConsumer(event))) {					
									if (event.equals(Campana.EVENT.MARKET_DOWNLOAD)) {
										if (subResponse.has("retribution")){
											C2WSDK.sbAppInstalled(subResponse.getString("retribution"));
										}
										CampanaImpacts.this.dbManager.removeCampana(campaignId);
									} else if (event.equals(Campana.EVENT.FULL)) {
										if (extraData != null) {
											ArrayList<String> landings = camp.getLandings();
											for (String land : landings){
												if (land.startsWith("contains:")) {
													if (extraData.contains(land.substring(land.indexOf(":") + 1))) {													
														CampanaImpacts.this.dbManager.insertSaldo(campaignId, Integer.toString(campaignEvent), intResult);
														if (intResult == -1 && camp.isConsumer(event) || (intResult == -2 && camp.isConsumer(event))) {
															needNextCampaigns = true;
														}
														break;
													}													
												}else {
													if (land.equals(extraData)) {														
														CampanaImpacts.this.dbManager.insertSaldo(campaignId, Integer.toString(campaignEvent), intResult);
														if (intResult == -1 && camp.isConsumer(event) || (intResult == -2 && camp.isConsumer(event))) {
															needNextCampaigns = true;
														}
														break;											
													}												
												}											
											}										
										}									
									} else {								
										CampanaImpacts.this.dbManager.insertSaldo(campaignId, Integer.toString(campaignEvent), intResult);
										if (intResult == -1 && camp.isConsumer(event) || (intResult == -2
												&& camp.isConsumer(event))) {
											needNextCampaigns = true;
										}
									}						
								}

								// Codes 1 and -1 that carry campToRefresh replace the stored
								// campaign with the mapped one; the second argument is true only
								// on Wi-Fi. Code -3 deletes the campaign. Either branch triggers
								// sbNextAd.
								if ((intResult == 1 || intResult == -1) && subResponse.has(
										"campToRefresh")) {
									try {
										Campana newCampaign = MapperManager.mapCampana(CampanaImpacts.this.ctx, subResponse.getJSONObject(
												"campToRefresh"));
										if (newCampaign != null) {
											ArrayList<Campana> campanas = new ArrayList<Campana>();
											campanas.add(newCampaign);
											CampanaImpacts.this.dbManager.gestionarCampanas(campanas, C2WSDK.CONNECTION_MODE == ConnectivityManager.TYPE_WIFI);
											needNextCampaigns = true;
										}
									} catch (Exception e) {
										C2WLog.e("CampanaImpacts", e.getMessage());
									}
								} else if (intResult == -3) {
									CampanaImpacts.this.dbManager.removeCampana(campaignId);
									needNextCampaigns = true;
								}
								
								if (needNextCampaigns) {
									C2WSDK.sbNextAd();
								}
							}
						}
					} catch (JSONException e) {
						C2WLog.e("CampanaImpacts", e.getMessage());
					}		
				}						
			}});
		t.start();
	}
}
