/*
 * Fetches the campaign list from a web service, applies the response to the local database and to
 * SDK-wide state, then checks campaign media on external storage and downloads missing files on a
 * background thread. downloadCampaigns is the entry point: it sends the stored private campaign
 * list, removes the campaigns listed as removable, stores and checks the active ones, re-checks
 * stored campaigns, and updates SDKTarget, ANeManager and C2WSDK.DEBUG_MODE from the same
 * response. updateNewCampaigns and updateOldCampaigns each build a list of CampanaDownload entries
 * and start a thread that holds the class lock, so their downloads run one after another.
 * isCampanaFileDownloaded and isInsideDirectory check each file's location and MD5 before a
 * campaign's state is set, and validateCampaignsCPD reports installed CPD apps at the end of every
 * run.
 */
package com.cysavik.c2wsdk.command.ws;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cysavik.c2wsdk.beans.ANe;
import com.cysavik.c2wsdk.beans.Campana;
import com.cysavik.c2wsdk.beans.SdkConfig;
import com.cysavik.c2wsdk.constants.AppConstants;
import com.cysavik.c2wsdk.constants.URLConstants;
import com.cysavik.c2wsdk.sdk.ANeManager;
import com.cysavik.c2wsdk.sdk.C2WSDK;
import com.cysavik.c2wsdk.sdks.SDKTarget;
import com.cysavik.c2wsdk.service.ConnectorManager;
import com.cysavik.c2wsdk.service.ConnectorManagerSDK;
import com.cysavik.c2wsdk.service.DBManager;
import com.cysavik.c2wsdk.service.MapperManager;
import com.cysavik.c2wsdk.utils.AppUtils;
import com.cysavik.c2wsdk.utils.C2WLog;
import com.cysavik.c2wsdk.utils.DownloadUtils;
import com.cysavik.c2wsdk.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSDownloadCampaignCommand{

	private static final String TAG = "WSDownloadCampaignCommand";

	/**
	 * Set on each downloadCampaigns call and lazily in validateCampaignsCPD; the private helpers
	 * use it without a null check, so they rely on downloadCampaigns having set it first.
	 */
	private DBManager dbManager;
	
	/**
	 * True only while the synchronous part of downloadCampaigns runs; download threads and
	 * AsyncTasks it starts can still be working after it is reset to false.
	 */
	static boolean downloadingCampanas = false;

	/**
	 * Delegates with forceNextSDK false, so sbSdkIsPrepared runs only when needRestartSDK stays
	 * true.
	 */
	public void downloadCampaigns(boolean userC2W) {
		downloadCampaigns(userC2W, false);
	}
	
	/**
	 * userC2W chooses whether ConnectorManager or ConnectorManagerSDK sends the update request;
	 * forceNextSDK makes sbSdkIsPrepared run even when SDKs were already loaded before this
	 * response.
	 */
	public void downloadCampaigns(boolean userC2W, boolean forceNextSDK) {
		// Inicializar las variables comunes
		Context ctx = C2WSDK.getApp();
		dbManager = DBManager.getInstance(ctx);
		downloadingCampanas = true;
		try {
			JSONObject json;

			// Starts true and is set false only when the response carries SDKs and SDKTarget
			// already held a non-empty list, so a code-0 response without SDKs still triggers
			// sbSdkIsPrepared.
			boolean needRestartSDK = true;
			
			// A null fingerprint is sent on as null; otherwise it is first passed through
			// StringUtils.formatNullStringBase64.
			String up = ConnectorManager.getFingerprint(URLConstants.URL_TEST_TOMCAT());
			if (up != null) {
				up = StringUtils.formatNullStringBase64(up);
			}
			String privateListCampaigns = dbManager.privateListCampaigns();
			if(userC2W){    	
				json = ConnectorManager.updateCampanas(privateListCampaigns, up);
			}else{
				json = ConnectorManagerSDK.updateCampanas(privateListCampaigns, up);
			}
			// A null response or a code other than 0 skips every update below, but
			// validateCampaignsCPD still runs.
			if (json != null) {
				// A response without an integer "code" throws here; the outer catch then skips
				// validateCampaignsCPD too.
				int code = json.getInt("code");
				if (code == 0) {
					// Each block below has its own try, so a missing key only skips that block;
					// removals are applied before the active list is stored.
					try {
						JSONArray oldCampaigns = json.getJSONObject("respObj").getJSONArray("removableCampaignIds");
						removeOldCampaigns(oldCampaigns);
					} catch (JSONException e) {
						C2WLog.i("CysaVik", e.toString());
					}
					try {
						// Order matters: new campaigns are stored first, then the stored ones are
						// re-checked, then updateCampaignsCpd runs; a missing "activeCampaigns"
						// skips all three.
						JSONArray newCampaigns = json.getJSONObject("respObj").getJSONArray("activeCampaigns");
						updateNewCampaigns(newCampaigns);
						// updateOldCampaigns has no catch of its own, so a failure in it escapes
						// past this JSONException catch to the outer one and skips the SDK, debug
						// and CPD steps.
						updateOldCampaigns();
						C2WSDK.updateCampaignsCpd();
					} catch (JSONException e) {
						C2WLog.i("CysaVik", e.toString());
					}
					try {
						JSONObject respObj = json.getJSONObject("respObj");
						// Se comprueba si se ha recibido algún SDK
						ArrayList<SdkConfig> sdksObj = MapperManager.mapSdks(respObj);
						
						// SDK state is replaced only when at least one SDK is mapped; an empty
						// list leaves the previous SDKs, event setting and blacklist untouched.
						// Example: SDKTarget held 2 SDKs and the response brings 1, so
						// needRestartSDK becomes false and sbSdkIsPrepared runs only if
						// forceNextSDK is true.
						if (sdksObj.size() > 0) {
							//Se comprueba si es para reiniciar servicio
							if (SDKTarget.getInstance().getSdks() == null || SDKTarget.getInstance().getSdks().size() == 0){
								needRestartSDK = true;
							}else{
								needRestartSDK = false;
							}
							SDKTarget.getInstance().setSdks(sdksObj);
				
							// Se está indicando el porcentaje de los eventos (si no se indica la aplicacion no debe replicar eventos)
							if (respObj.has("ne")) {
								SDKTarget.getInstance().setContImpDef(respObj.getInt("ne"));
								SDKTarget.getInstance().setNeedEvents(true);
							} else {
								SDKTarget.getInstance().setNeedEvents(false);
							}
						
							//Se comprueba si se ha recibido una cpd blacklist
							if (respObj.has("cpdbl")) {
								ArrayList<String> bl = MapperManager.mapCpdBl(respObj);
								SDKTarget.getInstance().setBl(bl);
							}
						}
						//Se comprueba si se ha recibido una C2WNE
						if (respObj.has("neC2WANe")) {
							ArrayList<ANe> aNe = MapperManager.mapANe(respObj);
							ANeManager.getINSTANCE().renAcc(aNe);
						} else {
							ANeManager.getINSTANCE().dAcc();
						}
					} catch (JSONException e) {
						C2WLog.i("CysaVik", e.toString());
						SDKTarget.getInstance().setNeedEvents(false);
					}
					try {
						JSONObject respObjDebugApp = json.getJSONObject("respObj");
						// DEBUG_MODE falls back to 0 when the key is absent or not an integer.
						if (respObjDebugApp.has("debugApp")) {
							
							C2WSDK.DEBUG_MODE = respObjDebugApp.getInt("debugApp");
						} else {
							C2WSDK.DEBUG_MODE = 0;
						}
					} catch (JSONException e) {
						C2WLog.i("CysaVik", e.toString());
						C2WSDK.DEBUG_MODE = 0;
					}
					
					if (needRestartSDK || forceNextSDK) 
					{
						C2WSDK.sbSdkIsPrepared();
					}
				}
			}
			// Runs after a null or failed response as well, so installed apps are still reported.
			validateCampaignsCPD();
		} catch (Exception e) {
			C2WLog.i("WSDownloadCampaignCommand", e.toString());
		}
		// Placed after the catch so the flag is cleared even when an exception was caught.
		downloadingCampanas = false;
	}
	
	
	
	/**
	 * For each stored CPD campaign whose app C2WSDK.validateCampaignInstalled finds, starts an
	 * AsyncTask that reports the event and, on a code-0 reply, marks the campaign downloaded and
	 * calls sbAppInstalled. Can run on its own because dbManager is created here when unset.
	 */
	public void validateCampaignsCPD()
	{
		try
		{
			
			final Context ctx = C2WSDK.getApp();
			
			if (dbManager == null)
				dbManager = DBManager.getInstance(ctx);
			
			
			// Notifica al webservice las campañas CPD cuya app ya está instalada
			ArrayList<Campana> campanasCPD = dbManager.getCampaignsCPD();
			// Entries are added only inside the tasks after a successful reply, so the contains
			// check skips only codes whose task has already finished when the loop reaches them.
			final ArrayList<String> ides_app_installed_success = new ArrayList<String>(); 
			
			for (final Campana campana: campanasCPD) 
			{
				if (campana != null && campana.getCpdCode() != null && !ides_app_installed_success.contains(campana.getCpdCode()))
				{
					boolean existRow = C2WSDK.validateCampaignInstalled(campana.getCpdCode());
					if (existRow)
					{
						// notificarEventoSdk runs off the calling thread; a null reply or a parse
						// failure is only logged, leaving the campaign unmarked so a later run
						// reports it again.
						AsyncTask<Object,Object,Object> onResumeTask = new AsyncTask<Object,Object,Object>(){

							@Override
							protected Object doInBackground(Object... arg0) {
								String response = ConnectorManager.notificarEventoSdk( "4", "0",campana.getIdSdk(), campana.getCpdCode()  );						
								C2WLog.i("WSDownloadCampaignCommand",response);
								if (response != null)
								{
									try 
									{	
										JSONObject jsonEvent = new JSONObject(response);
										// optInt with a default of -1 makes a reply without "code"
										// count as failure.
										if (jsonEvent != null && jsonEvent.optInt("code",-1) == 0) 
										{
											// Se marca como descargada si el ws no devuelve un error
											dbManager.updateSdkAppDownloaded(campana.getIdCampana(), campana.getCpdCode());				
											ides_app_installed_success.add(campana.getCpdCode());
											// Stays null when the reply has no respObj, and
											// sbAppInstalled is still called with it.
											String respObj = null;
											if (jsonEvent.has("respObj"))
												respObj = jsonEvent.getString("respObj");
										
											C2WSDK.sbAppInstalled(respObj);
										}
									}
									catch (Exception e1) 
									{
										C2WLog.e("WSDownloadCampaignCommand",e1.getMessage() );
									}
								}	
							
								return null;
							}
							
							// Only logs; the task has no result to hand back.
							@Override
							protected void onPostExecute(Object result) {

								C2WLog.d("WSDownloadCampaignCommand","onPostExecute sendLogEvent");
					        }
						};
						onResumeTask.execute();
					}
				}
			}
			
			
			
			
		}
		catch(Exception e)
		{
			// Failures while querying or looping are reported through notificarExcepcion; failures
			// inside the tasks are logged there instead.
			ConnectorManagerSDK.notificarExcepcion(e);
		}
	}
	
	/**
	 * Re-checks the campaigns already stored, filtered by gestionarCampanas, with the same rules
	 * as updateNewCampaigns, and queues any whose files are missing or wrong.
	 */
	private void updateOldCampaigns()
	{
		final Context ctx = C2WSDK.getApp();
		// Wi-Fi state is captured once; the download thread uses this snapshot, not the state at
		// download time.
		final boolean isWifiConn =  (C2WSDK.CONNECTION_MODE == ConnectivityManager.TYPE_WIFI);
	
		ArrayList<CampanaDownload> clist = new ArrayList<CampanaDownload>();
		
		ArrayList<Campana> campanas = dbManager.getCampanas(-2);
		campanas = dbManager.gestionarCampanas(campanas,isWifiConn);
		for (Campana campana : campanas)
		{
			// Visible campaigns with a banner need the banner plus, if a video is set, the video
			// variant matching AppUtils.getVideoType; type 1 is checked against the 16:9 MD5, any
			// other value against the 4:3 MD5, and no video counts as present.
			if (campana.isVisible() && campana.hasBanner()){
				String banner = campana.getBanner();
				String video = campana.getVideo();
				 
				boolean bannerOk = isCampanaFileDownloaded(ctx, banner,campana.getBannerMD5());
				
				boolean videoOk = false;				
				if (AppUtils.getVideoType(ctx) == 1){
					C2WLog.d(TAG, "Campana deberia ser de 16/9");
					if (video != null&&video.length()!=0){
						// The local file keeps the campaign's original video name even though the
						// variant is what gets downloaded, so the MD5 checked is that of the
						// variant saved under this name.
						videoOk = isCampanaFileDownloaded(ctx, video,campana.getVideo169MD5());	//Archivo original
					}else{videoOk=true;}
				}else{
					C2WLog.d(TAG, "Campana deberia ser de 4/3");
					if (video != null&&video.length()!=0){
						videoOk = isCampanaFileDownloaded(ctx, video,campana.getVideo43MD5());
					}else{videoOk=true;}
				}				
				if (videoOk&&bannerOk){
					C2WLog.d(TAG, "Campa\ufffd\ufffda ya descargada: "+campana.getNombre());
					// The one-argument overload is used when every file is present; the
					// two-argument form with false marks it pending.
					dbManager.updateEstadoCampana(campana);	
				} else{
					C2WLog.d(TAG, "Campa\ufffd\ufffda no descargada todav\ufffd\ufffda: "+campana.getNombre());					
					dbManager.updateEstadoCampana(campana,false);	
					// The flags are the inverse of the checks, so only the missing or mismatched
					// file is fetched.
					clist.add(new CampanaDownload(campana,!bannerOk,!videoOk,false));
				}			
			}else if (campana.getTipo()==Campana.TIPO.HTML_HTML||campana.getTipo()==Campana.TIPO.BANNER_HTML_SPOT) {
				C2WLog.d(TAG, "Campa\ufffd\ufffda web: "+campana.getNombre());
				dbManager.updateEstadoCampana(campana);
			}
			else if (campana.getTipo()==Campana.TIPO.HTML_OFFLINE) {
				// Offline campaigns are a zip named after the id, e.g. id 42 gives "42.zip".
				boolean zipOk =  isCampanaFileDownloaded(ctx, campana.getIdCampana()+".zip",campana.getZipMD5());
				if (!zipOk){
					dbManager.updateEstadoCampana(campana,false);	
					clist.add(new CampanaDownload(campana,false,false,true));
				}else{
					dbManager.updateEstadoCampana(campana,zipOk);
				}
			}
			else{
				// Other types are only logged and never queued.
				C2WLog.e(TAG, "Campa\ufffd\ufffda nula: "+campana.getNombre());
			}
		}
		
		// Arrancar el thread de descarga
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// The lock is the class object, shared by both download threads and every
				// instance.
				synchronized (WSDownloadCampaignCommand.class) { // one download at a time: the new and the stored campaigns share files
				for (CampanaDownload download : clist) {
					// Se comprueba si hay que descargar solo en WIFI
					
					boolean okdonwload = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("download_only_wifi", false);
					if (okdonwload && !isWifiConn) {
						C2WLog.i("ChadService.descargarCampanas", "Modo 'download_only_wifi' activado; no se descargan campa\ufffd\ufffdas");
						break;
					}
					Campana campana = download.getCampana();
					try {
						// A campaign with a banner always takes this branch, whatever its type;
						// the zip branch is reached only when the banner is null or empty.
						if (campana.getBanner() != null && campana.getBanner().length()!=0) {
							String path ="";
							// The name must resolve inside the campaigns folder because it is used
							// both in the URL and as the local file name.
							if (download. isDownloadBanner() && isCampaignFileName(campana.getBanner())) {
								path = String.format("%s/%s", URLConstants.URL_CAMPANAS(), campana.getBanner());
								DownloadUtils.donwloadFile(ctx,path,".CysaVikSDK-Campaigns",  campana.getBanner());
							}
							if (download. isDownloadVideo() && campana.getVideo() != null && isCampaignFileName(campana.getVideo())) {
								String video = campana.getVideo();
								if (AppUtils.getVideoType(ctx) == 1){
									C2WLog.d(TAG, "Campana deberia ser de 16/9");
									// Example: "promo.mp4" with type 1 fetches "promo_169.mp4" and
									// saves it as "promo.mp4". The first dot is used, so "a.b.mp4"
									// becomes "a_169.mp4"; a name without a dot makes substring
									// throw, and the catch below moves on to the next campaign.
									video=video.substring(0,video.indexOf("."))+"_169.mp4";
								}else{
									C2WLog.d(TAG, "Campana deberia ser de 4/3");
									video=video.substring(0, video.indexOf("."))+"_43.mp4";
								}								
								path = String.format("%s/%s", URLConstants.URL_CAMPANAS(), video);
								DownloadUtils.donwloadFile(ctx,path,".CysaVikSDK-Campaigns", campana.getVideo());
							}	
							// Re-verified after downloading; a mismatch deletes the file, so a
							// later run fetches it again. State is set only when both pass,
							// otherwise it keeps the false set during classification.
							boolean bannerOk = isCampanaFileDownloaded(ctx, campana.getBanner(),campana.getBannerMD5());
				
							boolean videoOk = false;				
							if (AppUtils.getVideoType(ctx) == 1){							
								if (campana.getVideo() != null && campana.getVideo().length()!=0){
									videoOk = isCampanaFileDownloaded(ctx, campana.getVideo(),campana.getVideo169MD5());
								}else{videoOk=true;}
							}else{
								if (campana.getVideo() != null && campana.getVideo().length()!=0){
									videoOk = isCampanaFileDownloaded(ctx, campana.getVideo(),campana.getVideo43MD5());
								}else{videoOk=true;}
							}						
							if (!videoOk)
								C2WLog.d(TAG, "Video no descargado de la campa\ufffd\ufffda: "+campana.getNombre());
							
							if (videoOk&&bannerOk){
								C2WLog.d(TAG, "Campa\ufffd\ufffda descargada correctamente: "+campana.getNombre());
								dbManager.updateEstadoCampana(campana);
							}
						}
						else if (campana.getTipo().equals(Campana.TIPO.HTML_OFFLINE)) {
							// Fetched from URL_CAMPANAS/<nombre>/<id>.zip and saved locally as
							// <id>.zip.
							String path = URLConstants.URL_CAMPANAS() +"/"+ campana.getNombre()+"/"+campana.getIdCampana()+".zip";
							String fName = campana.getIdCampana()+".zip";
							int result = DownloadUtils.donwloadFile(ctx,path,".CysaVikSDK-Campaigns",fName);
							// A result other than 0 leaves the state false from classification.
							if (result ==0) {
								boolean zipOk =  isCampanaFileDownloaded(ctx, fName,campana.getZipMD5());
								if (!zipOk){
									dbManager.updateEstadoCampana(campana,false);			
								}else{
									File f = new File(AppConstants.FILE_CAMPANA,campana.getNombre());
									File zipFile = new File(AppConstants.FILE_CAMPANA,fName);
									// The extraction folder is named after the campaign; a nombre
									// resolving outside FILE_CAMPANA, such as "../x", marks the
									// campaign not ready without unzipping.
									if (!isInsideDirectory(zipFile.getParentFile(), f)) {
										dbManager.updateEstadoCampana(campana,false);
									} else {
										f.mkdirs();
										boolean isUnzip = AppUtils.unzip(zipFile, f.toString());
										// Ready only if the unzip reports success.
										dbManager.updateEstadoCampana(campana,isUnzip);
									}
								}
							}
						}
					} catch (Exception e) {
						// Failures are per campaign: they are logged and the loop continues with
						// the next entry.
						C2WLog.e("WSDownloadCampaignCommand", "Error downloading campana: " + campana.getNombre());
					}
				}
				}
			}
		}, "DownloadCampanas");		
		t.start();
	}

	/**
	 * A JSONException from mapping propagates to downloadCampaigns, whose catch then skips
	 * updateOldCampaigns and updateCampaignsCpd.
	 */
	private void updateNewCampaigns(JSONArray jsonArray) throws JSONException {
		final Context ctx = C2WSDK.getApp();
		ArrayList<Campana> campanas = MapperManager.mapCampanas(ctx,jsonArray);
		updateNewCampaigns(campanas);
	}
	
	/**
	 * Same classification and download as updateOldCampaigns, but the list first goes through
	 * validateCpdCampaigns with ALREADY_INSTALLED and the whole body is caught here, so failures
	 * are logged rather than propagated.
	 */
	private void updateNewCampaigns(ArrayList<Campana> campanas) {
		final Context ctx = C2WSDK.getApp();
		final boolean isWifiConn =  (C2WSDK.CONNECTION_MODE == ConnectivityManager.TYPE_WIFI);
		try {
			
			
			//Validar si las campañas de CPD estan ya instaladas en el dispositivo
			
			campanas = C2WSDK.validateCpdCampaigns(campanas, Campana.EVENT.ALREADY_INSTALLED );
			campanas = dbManager.gestionarCampanas(campanas,isWifiConn);
			
			ArrayList<CampanaDownload> clist = new ArrayList<CampanaDownload>();
			// Comprobar las que se tienen que descargar
			for (Campana campana : campanas){
				if (campana.isVisible() && campana.hasBanner()){
					String banner = campana.getBanner();
					String video = campana.getVideo();
					 
					boolean bannerOk = isCampanaFileDownloaded(ctx, banner,campana.getBannerMD5());
					
					boolean videoOk = false;				
					if (AppUtils.getVideoType(ctx) == 1){
						C2WLog.d(TAG, "Campana deberia ser de 16/9");
						if (video != null&&video.length()!=0){
							videoOk = isCampanaFileDownloaded(ctx, video,campana.getVideo169MD5());	//Archivo original
						}else{videoOk=true;}
					}else{
						C2WLog.d(TAG, "Campana deberia ser de 4/3");
						if (video != null&&video.length()!=0){
							videoOk = isCampanaFileDownloaded(ctx, video,campana.getVideo43MD5());
						}else{videoOk=true;}
					}				
					if (videoOk&&bannerOk){
						C2WLog.d(TAG, "Campa\ufffd\ufffda ya descargada: "+campana.getNombre());
						dbManager.updateEstadoCampana(campana);	
					} else{
						Log.d(TAG, "Campa\ufffd\ufffda no descargada todav\ufffd\ufffda: "+campana.getNombre());					
						dbManager.updateEstadoCampana(campana,false);	
						clist.add(new CampanaDownload(campana,!bannerOk,!videoOk,false));
					}			
				}else if (campana.getTipo()==Campana.TIPO.HTML_HTML||campana.getTipo()==Campana.TIPO.BANNER_HTML_SPOT) {
					C2WLog.d(TAG, "Campa\ufffd\ufffda web: "+campana.getNombre());
					dbManager.updateEstadoCampana(campana);
				}
				else if (campana.getTipo()==Campana.TIPO.HTML_OFFLINE) {
					boolean zipOk =  isCampanaFileDownloaded(ctx, campana.getIdCampana()+".zip",campana.getZipMD5());
					if (!zipOk){
						dbManager.updateEstadoCampana(campana,false);	
						clist.add(new CampanaDownload(campana,false,false,true));
					}else{
						dbManager.updateEstadoCampana(campana,zipOk);
					}
				}
				else{
					C2WLog.e(TAG, "Campa\ufffd\ufffda nula: "+campana.getNombre());
				}
			}
			
			// Arrancar el thread de descarga
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					// Takes the same lock as the stored-campaign thread, so whichever acquires it
					// first finishes its whole list before the other starts.
					synchronized (WSDownloadCampaignCommand.class) { // one download at a time: the new and the stored campaigns share files
					for (CampanaDownload download : clist) {
						// Se comprueba si hay que descargar solo en WIFI
						
						boolean okdonwload = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("download_only_wifi", false);
						if (okdonwload && !isWifiConn) {
							C2WLog.i("ChadService.descargarCampanas", "Modo 'download_only_wifi' activado; no se descargan campa\ufffd\ufffdas");
							break;
						}
						Campana campana = download.getCampana();
						try {
							if (campana.getBanner() != null && campana.getBanner().length()!=0) {
								String path ="";
								if (download. isDownloadBanner() && isCampaignFileName(campana.getBanner())) {
									path = String.format("%s/%s", URLConstants.URL_CAMPANAS(), campana.getBanner());
									DownloadUtils.donwloadFile(ctx,path,".CysaVikSDK-Campaigns",  campana.getBanner());
								}
								if (download. isDownloadVideo() && campana.getVideo() != null && isCampaignFileName(campana.getVideo())) {
									String video = campana.getVideo();
									if (AppUtils.getVideoType(ctx) == 1){
										C2WLog.d(TAG, "Campana deberia ser de 16/9");
										video=video.substring(0,video.indexOf("."))+"_169.mp4";
									}else{
										C2WLog.d(TAG, "Campana deberia ser de 4/3");
										video=video.substring(0, video.indexOf("."))+"_43.mp4";
									}								
									path = String.format("%s/%s", URLConstants.URL_CAMPANAS(), video);
									DownloadUtils.donwloadFile(ctx,path,".CysaVikSDK-Campaigns", campana.getVideo());
								}	
								boolean bannerOk = isCampanaFileDownloaded(ctx, campana.getBanner(),campana.getBannerMD5());
					
								boolean videoOk = false;				
								if (AppUtils.getVideoType(ctx) == 1){							
									if (campana.getVideo() != null && campana.getVideo().length()!=0){
										videoOk = isCampanaFileDownloaded(ctx, campana.getVideo(),campana.getVideo169MD5());
									}else{videoOk=true;}
								}else{
									if (campana.getVideo() != null && campana.getVideo().length()!=0){
										videoOk = isCampanaFileDownloaded(ctx, campana.getVideo(),campana.getVideo43MD5());
									}else{videoOk=true;}
								}						
								if (!videoOk)
									C2WLog.d(TAG, "Video no descargado de la campa\ufffd\ufffda: "+campana.getNombre());
								
								if (videoOk&&bannerOk){
									C2WLog.d(TAG, "Campa\ufffd\ufffda descargada correctamente: "+campana.getNombre());
									dbManager.updateEstadoCampana(campana);
								}
							}
							else if (campana.getTipo().equals(Campana.TIPO.HTML_OFFLINE)) {
								String path = URLConstants.URL_CAMPANAS() +"/"+ campana.getNombre()+"/"+campana.getIdCampana()+".zip";
								String fName = campana.getIdCampana()+".zip";
								int result = DownloadUtils.donwloadFile(ctx,path,".CysaVikSDK-Campaigns",fName);
								if (result ==0) {
									boolean zipOk =  isCampanaFileDownloaded(ctx, fName,campana.getZipMD5());
									if (!zipOk){
										dbManager.updateEstadoCampana(campana,false);			
									}else{
										File f = new File(AppConstants.FILE_CAMPANA,campana.getNombre());
										File zipFile = new File(AppConstants.FILE_CAMPANA,fName);
										if (!isInsideDirectory(zipFile.getParentFile(), f)) {
											dbManager.updateEstadoCampana(campana,false);
										} else {
											f.mkdirs();
											boolean isUnzip = AppUtils.unzip(zipFile, f.toString());
											dbManager.updateEstadoCampana(campana,isUnzip);
										}
									}
								}
							}
						} catch (Exception e) {
							C2WLog.e("WSDownloadCampaignCommand", "Error downloading campana: " + campana.getNombre());
						}
					}
					}
				}
			}, "DownloadCampanas");		
			t.start();
		}catch (Exception e) {
			C2WLog.e("WSDownloadCampaignCommand", "Error in descargarCampanas: " + e.getMessage());
		}
	}
	/**
	 * Ids not found in the database are skipped; a non-integer entry throws and stops the loop,
	 * leaving later ids in place.
	 */
	private void removeOldCampaigns(JSONArray ids) {
		try {
			for (int i=0; i<ids.length(); i++) {
				int id = ids.getInt(i);
				Campana campana = dbManager.getCampana(id);
				if (campana != null) {
					dbManager.removeCampana(id);
				}
			}
		}catch (Exception e) {
			C2WLog.e("WSDownloadCampaignCommand", "Error removeOldCampaigns: " + e.getMessage());
		}
	}
	
	/**
	 * Returns false when the name resolves outside the campaigns folder, the file is missing or
	 * any exception occurs; also creates the folder if it does not exist.
	 */
	private boolean isCampanaFileDownloaded(Context context, String file,String md5) {
		boolean res=true;
		try {
			String DownloadDirectory = "";
			DownloadDirectory = Environment.getExternalStorageDirectory()+File.separator +".CysaVikSDK-Campaigns"+File.separator;
			File fileDirectory = new File(DownloadDirectory);
			if (!fileDirectory.exists())
				fileDirectory.mkdirs();
			
			File f = new File(DownloadDirectory,file);
			if (!isInsideDirectory(fileDirectory, f)) return false;
			if (!f.exists()) return false;
			// Without an expected MD5 the file's existence is enough.
			if(md5==null||md5.length() == 0) return true;
			FileInputStream fis = new FileInputStream(f);
			// Hex.encodeHex gives 32 lowercase characters and equals is case-sensitive, so an
			// expected value in uppercase never matches.
			String fMd5 = new String(Hex.encodeHex(DigestUtils.md5(fis))); 
			fis.close();
			res = fMd5.equals(md5);
			if(!res){
				C2WLog.d(TAG, String.format("Video %s. No coincide MD5 (%s,%s)", file,md5,fMd5));
				try{
					// Deleting the mismatched file lets the next download pass fetch it again.
					f.delete();
				}catch(Exception e){}
			}
		} catch (Exception e) {
			C2WLog.e("WSDownloadCampaignCommand", "Error in descargarCampanas: " + e.getMessage());
			return false;
		}
		return res;
	}

	/**
	 * Rejects null and names such as "../x" that would resolve outside the external campaigns
	 * folder.
	 */
	private static boolean isCampaignFileName(String name) {
		if (name == null) return false;
		File dir = new File(Environment.getExternalStorageDirectory(), ".CysaVikSDK-Campaigns");
		return isInsideDirectory(dir, new File(dir, name));
	}

	/**
	 * Canonical paths resolve ".." and symbolic links; adding the separator keeps a sibling like
	 * "/a/bc" from passing as inside "/a/b", and the directory itself never counts as inside. An
	 * IOException counts as outside.
	 */
	private static boolean isInsideDirectory(File dir, File child) {
		if (dir == null || child == null) return false;
		try {
			String dirPath = dir.getCanonicalPath();
			String childPath = child.getCanonicalPath();
			String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
			return childPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	/**
	 * Pairs a campaign with the files still to fetch; built during classification and read only by
	 * the download threads.
	 */
	private class CampanaDownload { 
        private Campana campana;
        private boolean downloadBanner;
        private boolean downloadVideo;
        private boolean downloadZip;
        public CampanaDownload(Campana campana,boolean downloadBanner, boolean downloadVideo, boolean downloadZip){ 
        	this.campana = campana; 
            this.downloadBanner = downloadBanner; 
            this.downloadVideo = downloadVideo; 
            this.downloadZip = downloadZip; 
        } 
        public void setCampana(Campana campana) { 
            this.campana = campana; 
        } 
        public Campana getCampana() { 
            return campana; 
        }  
        public void setDownloadBanner(boolean downloadBanner) { 
            this.downloadBanner = downloadBanner; 
        } 
        public boolean isDownloadBanner() { 
        	return downloadBanner;
        }
        public void setDownloadVideo(boolean downloadVideo) { 
            this.downloadVideo = downloadVideo; 
        } 
        public boolean isDownloadVideo() { 
            return downloadVideo; 
        } 
        public void setdownloadZip(boolean downloadZip) { 
            this.downloadZip = downloadZip; 
        } 
        public boolean isdownloadZip() { 
            return downloadZip; 
        } 
    }

}
