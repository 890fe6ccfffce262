/*
 * Fetches a list of app offers over HTTP, picks the highest-paying eligible offer and draws it as
 * a tappable banner inside a host RelativeLayout, handing control to the next SDK through
 * SDKTarget when nothing can be shown. onResume resets the per-session state, reads the JSON
 * config for placement, count, renew flag and banner size, then calls callBanner, which starts
 * AppNextTask. That task reuses the cached apps queue or downloads a new one, sorts it by
 * revenueRate, and pops entries until one passes the checks, then starts DownloadImageTask to
 * build the views. After drawing, a Handler calls callBanner again after 15 seconds unless
 * continueIterating has changed, and onPause and openStore stop that cycle by zeroing it.
 */
package com.cysavik.c2wsdk.sdks.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysavik.c2wsdk.R;
import com.cysavik.c2wsdk.beans.SdkConfig;
import com.cysavik.c2wsdk.beans.UserSdk;
import com.cysavik.c2wsdk.sdk.C2WSDK;
import com.cysavik.c2wsdk.sdks.SDKTarget;
import com.cysavik.c2wsdk.sdks.SDKTargetCallback;
import com.cysavik.c2wsdk.sdks.Sdk;
import com.cysavik.c2wsdk.service.DBManager;
import com.cysavik.c2wsdk.utils.AndroidUtils;
import com.cysavik.c2wsdk.utils.C2WLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppNextSDK extends Sdk{

	private String TAG="SDK-AppNextSDK";
	
	/**
	 * Queue of remaining offers, shared between runs of AppNextTask: null means nothing has been
	 * fetched in this session, and empty means the last list was used up.
	 */
	private JSONArray apps;
	
	/**
	 * Static, so a value read from the "app_token" config key stays in effect for every later
	 * request until another config replaces it.
	 */
	private static String PLACEMENT = "YOUR_APPNEXT_PLACEMENT_ID";
	
	private static AppNextSDK INSTANCE = null;
	
	/**
	 * Session token holding the time of the latest onResume, with zero meaning the refresh cycle
	 * is stopped. A delayed refresh compares it with the value captured when it was scheduled, so
	 * a reset or a new onResume makes pending refreshes do nothing.
	 */
	private static long continueIterating = 0;

	/**
	 * Main-thread handler for the delayed refresh; it is null after onPause, which also stops
	 * DownloadImageTask from scheduling a new refresh.
	 */
	private Handler postExecute;
	
	/**
	 * Kept as a string because it goes straight into the query parameters.
	 */
	private String cnt;
	
	/**
	 * Banner height in dp: 50 for the small banner, and 170 or a value derived from half the
	 * screen width for the medium one.
	 */
	private int heigth;
	
	private BANNER_TYPE typeBanner;
	
	/**
	 * Set once any offer has been shown in this session; together with the renew flag it decides
	 * whether running out of offers triggers a new fetch or a move to the next SDK.
	 */
	private boolean minimumOneAdShowed;
	
	private boolean renewAppNextListWhenEmpty;
	
	protected int drawableRes = R.drawable.cyan;
	private RelativeLayout smartView;
	
	/**
	 * Static and overwritten on every getInstance call, so the most recent config passed applies
	 * to the single instance.
	 */
	static SdkConfig sdkConfig;
	
	private enum BANNER_TYPE{
		BANNER_TYPE_SMALL, BANNER_TYPE_MEDIUM
	}

	/**
	 * Creates the shared instance on first use; later calls return the same object but still
	 * replace sdkConfig.
	 */
	public static AppNextSDK getInstance(SdkConfig sdk){
		if(INSTANCE==null){
			INSTANCE = new AppNextSDK();
		}
		sdkConfig = sdk;
		return INSTANCE;
	}
	
	@Override
	protected int getDrawable() {
		return this.drawableRes;
	}

	@Override
	protected int getIdSdk() {
		// Fixed identifier passed to nextSdk and sendLogEvent, and stored as a string in the
		// installed-apps table.
		return 14;
	}

	@Override
	protected void init() {
		this.setInitialized(true);
	}

	/**
	 * Binds the host activity and layout ids, starts a new session token, resets the defaults,
	 * applies the JSON config and requests the first banner.
	 */
	@Override
	protected void onResume(SDKTargetCallback cActivity, Activity act, int idLay, int idM) {
		C2WLog.e(TAG, "onResume: ");
		setCurrectActivity(cActivity);
		setActivity(act);
		
		setIdLayout(idLay);
		setIdMain(idM);	

		// Any refresh runnable that captured an older value will now skip callBanner.
		continueIterating =  new Date().getTime();
		
		if(postExecute==null){
			postExecute = new Handler();
		}else{
			postExecute.removeCallbacks(null);
		}
		// Defaults are reset on every resume; PLACEMENT is not, so an earlier app_token stays in
		// effect if the new config omits it.
		typeBanner = BANNER_TYPE.BANNER_TYPE_SMALL;
		
		heigth = 50; // Mejor por defecto 50
		cnt="10"; // Número de apps que queremos de Appnext
		renewAppNextListWhenEmpty = false;
		minimumOneAdShowed = false;
		// Null forces AppNextTask to download a fresh list on its first run in this session.
		apps = null;
		
		if(sdkConfig != null && sdkConfig.getJsonConfig() != null){
			try {
				JSONObject jObject =  new JSONObject(sdkConfig.getJsonConfig()); 
				if(jObject.has("renew")){
					String renew = jObject.getString("renew");
					// Only the exact string "1" enables renewing; any other value leaves it off.
					if(renew.equals("1")){
						renewAppNextListWhenEmpty = true;
					}
				} 
				
				if(jObject.has("app_token")){
					String appToken =  jObject.getString("app_token");
					PLACEMENT=appToken;
				}
				
				if(jObject.has("cnt")){
					String countApps =  jObject.getString("cnt");
					cnt=countApps;
				}
				
				// "ss" is a comma-separated list indexed by SDKTarget's idScreen; only "1" at that
				// index selects the medium banner, and a missing entry or a shorter list keeps the
				// small one.
				if(jObject.has("ss")){
					String bannerSizes = jObject.getString("ss");
					String[] bSizes = bannerSizes.split(",");
					int idScreen = SDKTarget.getInstance().idScreen;
					if(bSizes != null && bSizes.length>idScreen){
						String tipo = bSizes[idScreen];
						if(tipo!=null){
							if("1".equals(tipo)){
								int width = this.activity.getWindowManager().getDefaultDisplay().getWidth();
								// If dpToPx(170) gives 510 px, a 1080 px wide screen has 540 ≥ 510
								// and gets height 170; a narrower screen gets half its width minus
								// 10dp, converted back to dp, so the square image fits in half the
								// screen.
								if((width / 2)>=AndroidUtils.dpToPx(170)){
									//Si ocupa más de la mitad de la pantalla ponemos el alto por defecto
									typeBanner = BANNER_TYPE.BANNER_TYPE_MEDIUM; 
									heigth = 170;
								}else{// si no ponemos la mitad de ancho por el mismo ancho 
									typeBanner = BANNER_TYPE.BANNER_TYPE_MEDIUM; 
									heigth = AndroidUtils.pxToDp((width / 2) - AndroidUtils.dpToPx(10)); //También dejamos un margen de 5 pixels a cada lado
								}
							}
						}
					}
				}
				
			} catch (JSONException e) {
				// Keys parsed before the error keep their new values; the others keep the defaults
				// set above.
				C2WLog.e(TAG, "Error decoding json config "+sdkConfig.getJsonConfig());
			}
		}
		
		if(!this.isInitialized())
			init();
		if(sdkConfig != null && sdkConfig.getOnlyBanners()==0){
			if(SDKTarget.getInstance().interstitialShowed)
				callBanner();
			else
				callBanner();
		}
		else{
			callBanner();
		}
		
		
	}

	@Override
	protected void onStop() {}

	@Override
	protected void onKeyUp(int keyCode, KeyEvent event) {}

	@Override
	protected void onBackPressed() {}

	@Override
	protected void onPause() {
		continueIterating = 0; 
		if(postExecute!=null){
			postExecute.removeCallbacks(null);
			postExecute=null;
		}
		if(this.smartView!=null){
			smartView.removeAllViews();
		}
	}
	
	/**
	 * If starting the task throws, iteration stops and control passes straight to the next SDK.
	 */
	protected void callBanner(){
		C2WLog.e(TAG, "callBanner");
		try{
			new AppNextTask().execute();
		}catch(Exception e){
			C2WLog.e(TAG, "error: "+e.getMessage());
			continueIterating = 0; 
			SDKTarget.getInstance().nextSdk(this.getIdSdk(), this.idLayout, this.idMain);
		}
	}

	/**
	 * doInBackground returns "cache", "newSdk", the raw JSON body, or null when the download
	 * fails, and onPostExecute acts on whichever it gets.
	 */
	class AppNextTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... uri) {
			C2WLog.e(TAG, "AppNextTask: doInBackground");
			String responseString = null;
			
			/**
			 * Aqui comprobamos volver a descargar el JSON o lo sacamos de la cache
			 * 
			 * 1 - Si tenemos cache lo sacamos de la cache y nos salimos
			 * 2 - Si no tenemos cache o "no hemos encontrado nada"
			 * 		Se comprueba si se tiene que volver a solicitar
			 * 		y si no es así llamamos a newSdk, es decir, saltamos de sdk
			 */
			
			
			if(apps!=null && apps.length()>0){
				//Si tenemos algo en cache lo sacamos de ahí
				C2WLog.e(TAG, "AppNextTask: doInBackground tenemos cache");
				
				//Indico que volví por cache
				responseString="cache";
			}else if(apps!=null && apps.length()==0 && !renewAppNextListWhenEmpty){
				C2WLog.e(TAG, "AppNextTask: doInBackground cache vacía llamamos a nuevo sdk");
				responseString="newSdk";
				
			}else{
				C2WLog.e(TAG, "AppNextTask: doInBackground descargamos");
				HttpClient httpclient = new DefaultHttpClient();
				String localuri = "https://admin.appnext.com/offerWallApi.aspx?";
				try {
					List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
					// The user id is added as "pbk" only when a local user exists; an error while
					// getting it just leaves that parameter out.
					params.add(new BasicNameValuePair("id", PLACEMENT));
					params.add(new BasicNameValuePair("cnt", cnt));
					params.add(new BasicNameValuePair("type", "json"));
					params.add(new BasicNameValuePair("pimp", "1"));
					try{
							UserSdk user = C2WSDK.getLocalUser();
							if(user!=null){
								params.add(new BasicNameValuePair("pbk", Integer.toString(user.getUserId())));
							}
					}catch(Exception e){
						C2WLog.e(TAG, "Error Exception AppNextTask userId: " + e.getMessage());
					}
					String paramString = URLEncodedUtils.format(params, "utf-8");
					localuri+=paramString;
					HttpGet httpget = new HttpGet(localuri);
					HttpResponse response = httpclient.execute(httpget);
					StatusLine statusLine = response.getStatusLine();
					// Any status other than 200 closes the content and throws, so the catch blocks
					// below leave responseString null.
					if(statusLine.getStatusCode() == HttpStatus.SC_OK){
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						response.getEntity().writeTo(out);
						out.close();
						responseString = out.toString();
					} else{
						//Closes the connection.
						response.getEntity().getContent().close();
						throw new IOException(statusLine.getReasonPhrase());
					}
				} catch (ClientProtocolException e) {
					C2WLog.e(TAG, "Error ClientProtocolException AppNextTask: "+responseString+" -> "+e.getMessage());
				} catch (IOException e) {
					C2WLog.e(TAG, "Error IOException AppNextTask: "+responseString+" -> "+e.getMessage());
				}catch(Exception e){
					C2WLog.e(TAG, "Error Exception AppNextTask: "+responseString+" -> "+e.getMessage());
				}
			}
			// A null result means the download failed; onPostExecute then only logs it, without
			// calling the next SDK or scheduling a refresh.
			return responseString;
		}

		protected void onPostExecute(String result) {
			C2WLog.e(TAG, "AppNextTask: onPostExecute");
			super.onPostExecute(result);
			if(result != null){
				C2WLog.e(TAG, "result: "+result);
				try {
					// Returned only when the cached list is empty and renewing is off.
					if("newSdk".equals(result)){
						//Avisamos de que no hay juegos y saltamos al siguiente sdk
						continueIterating = 0; 
						SDKTarget.getInstance().nextSdk(getIdSdk(), idLayout, idMain);
					}else{
						boolean adShowed = false;
						
						// A fresh body is parsed and sorted; on "cache" the remaining queue is
						// used as it is.
						if(!"cache".equals(result)){
							//Devolvemos la cantidad en JSON
							JSONObject object = new JSONObject(result);
							// A body without an "apps" array throws JSONException, which the outer
							// catch turns into a move to the next SDK.
							apps = object.getJSONArray("apps");
							
							//Ordeno el array de apps para sacar primero aquellas que mejor son pagadas
							try{
								LinkedList<JSONObject> temporal = new LinkedList<JSONObject>();
								for(int i=0; i<apps.length(); i++){
									JSONObject app = (JSONObject)apps.get(i);
									temporal.add(app);
								}
								// Sorts by descending revenueRate; if sorting fails, the unsorted
								// list from the response is kept.
								Collections.sort(temporal, new AppNextComparator());
								apps = new JSONArray(temporal);
							}catch(Exception e){
								C2WLog.e(TAG, e.getMessage());
							}
						}
						
						if(apps.length()>0){
							//Recorremos las apps hasta encontrár alguna que tenga un revenuRate aceptable
							while(apps.length()>0){
								//app contiene los datos de una app en concreto
								JSONObject app = (JSONObject)apps.get(0);
								// Removes the head by copying every later element into a new
								// array: [A, B, C] gives app A and leaves [B, C]. The head is
								// consumed whether or not it is shown, so skipped offers are never
								// retried from the cache.
								JSONArray appsTemp = apps;
								apps = new JSONArray();
								for(int i=1; i<appsTemp.length(); i++){
									apps.put(appsTemp.get(i));
								}
								
								if(app.has("revenueRate")){
									// revenueRate is cast to String, so a numeric JSON value
									// throws and the outer catch moves to the next SDK; an offer
									// below 0.2 is dropped.
									if(Float.parseFloat((String)app.get("revenueRate"))>=0.2){ //Dejar en 0.2 o subir hasta 0.3
										//La aplicación puede que se haya instalado anteriormente y para no volver a mostrarla 
										//vamos a comprobararlo en nuestra tabla
										//de aplicaciónes instaladas
										String idApp =(String)app.get("androidPackage");
										if(idApp!=null){
											boolean fail=false;
											DBManager dbManager = DBManager.getInstance(activity);
											// An offer is shown only if it is not in the
											// previously-installed table,
											// validateCampaignInstalled is false for it, and it is
											// not in the getBl() list; the last case is also
											// logged to the database.
											boolean previouslyInstalled = dbManager.checkSdkAppPreviouslyInstalled(idApp);
											
											if(SDKTarget.getInstance().getBl()!=null && SDKTarget.getInstance().getBl().contains(idApp)){
												fail=true;
												dbManager.insertLogMessage("app bl: "+idApp);
											}
											
											if(!previouslyInstalled && !C2WSDK.validateCampaignInstalled(idApp) && !fail){
												adShowed=true;
												minimumOneAdShowed = true;
												//5) Datos de la App que mostraremos en el banner
												String imgUrl =(String)app.get("urlImg");
												String sendImpto =(String)app.get("pixelImp");
												String appTitle =(String)app.get("title");
												String appUrl =(String)app.get("urlApp"); 

												// A non-empty impression URL is passed to
												// RequestTask before the image is fetched.
												if(sendImpto!=null && !"".equals(sendImpto)){
													new RequestTask().execute(sendImpto);
												}
												DownloadImageTask downloadTask =new DownloadImageTask(imgUrl, appUrl, appTitle, idApp);
												downloadTask.execute();
												// Stops at the first offer shown, leaving the rest
												// of the queue in apps for the next refresh.
												break;
											}
										}
									}
								}
							}
						}
						
						//Miramos si se ha mostrado algún anucnio o no
						//Si no se ha mostrado ninguno y hemos conseguido un listado
						//Decidimos si hay que buscar mas o no.
						if(!adShowed){
							if(minimumOneAdShowed && renewAppNextListWhenEmpty){
								//Probamos a volver a pedir un nuevo listado porque tenemos una cierta cantidad de tiempo para hacerlo
								if(continueIterating>0){
									callBanner();
								}
							}else{
								//Si no hemos mostrado ninguno avisamos de que el listado está vacio 
								C2WLog.e(TAG, "AppNextTask: onPostExecute no available ads");
								continueIterating = 0; 
								SDKTarget.getInstance().nextSdk(getIdSdk(), idLayout, idMain);
							}
						}
						
					}
					
				} catch (Exception e) {
					// Any parse or cast error ends this SDK's session and hands control to the
					// next SDK.
					C2WLog.e(TAG, "Exception: "+e.getMessage());
					continueIterating = 0; 
					SDKTarget.getInstance().nextSdk(getIdSdk(), idLayout, idMain);
				} 
			}else{
				C2WLog.e(TAG, "AppNextTask: onPostExecute FIN null result");
			}
		}
	}
	
	/*
	 * Ordena el array de aplicaciones para que las más lucrativas vayan siempre primero
	 */
	class AppNextComparator implements Comparator<JSONObject> {
	    @Override
	    public int compare(JSONObject lhs, JSONObject rhs) {
	    	if(lhs!=null && lhs.has("revenueRate") && rhs!=null && rhs.has("revenueRate")){
				try{
					float rrLhs = Float.parseFloat((String)lhs.get("revenueRate"));  
					float rrRhs = Float.parseFloat((String)rhs.get("revenueRate"));
					if(rrLhs<rrRhs){
						return 1;
					}else if(rrLhs>rrRhs){
						return -1;
					}
				}catch(Exception e){
					C2WLog.e(TAG, e.getMessage());
				}
			}
	        return 0;
	    }
	}
	
	/**
	 * Método que saca a una actividad y abre la URL que se le pasa
	 * @param url
	 */
	 public void openStore(String url, String idApp, String nombreApp){
		 Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		 browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		 this.activity.startActivity(browserIntent);
		 
		 continueIterating = 0; 
		 C2WSDK.needCheckCPD = true;
		 
		//Guardo en mi BBDD la app que estoy descargando desde esta sdk en concreto
		DBManager dbManager = DBManager.getInstance(activity);
		// Checked first so the same pair is inserted only once.
		if (!dbManager.checkSdkApp(getIdSdk()+"", idApp)){
			dbManager.insertSdkApp(getIdSdk()+"", idApp, nombreApp);
        }
	}
	
	/**
	 * Tarea que descarga la imagen, muestra el banner y gestiona el click sobre éste
	 */
	private class DownloadImageTask extends AsyncTask<Void, Void, Void> {
	    private Bitmap imageAd = null;
	    
	    private String imageUrl , clickUrl, gameName, idApp;

	    public DownloadImageTask(String imageUrl, String url_app, String title, String id_app) {
	        this.imageUrl = imageUrl;
	        this.clickUrl = url_app;
	        this.gameName = title;
	        this.idApp = id_app;
	    }
	    protected Void doInBackground(Void... urls) {
	        try {
	            InputStream in = new URL(imageUrl).openStream();
	            imageAd = BitmapFactory.decodeStream(in);
	        } catch (Exception e) {
	            C2WLog.e("Error", e.getMessage());
	        }
	        return null;
	    }
	    
	    @SuppressLint("NewApi")
		protected void onPostExecute(Void result) {
	    	// Looked up on every draw; if the layout is missing, nothing is drawn and no refresh
	    	// is scheduled, so the cycle ends there.
	    	smartView = (RelativeLayout)activity.findViewById(idLayout);
			if(smartView != null){
			   smartView.removeAllViews();
			   DisplayMetrics met = new DisplayMetrics();
			   activity.getWindowManager().getDefaultDisplay().getMetrics(met);
			   
			   int width = met.widthPixels;
			   int widthImagen = 0; // Esto será del tamaño que queremos sacar la imagen, si ocupa más de la mitad ponemos el mismo ancho que de alto?
			   
			   Point size = new Point();
			   WindowManager w = activity.getWindowManager();

			   // On API 11 and above getSize is used, otherwise getWidth; either way the value
			   // replaces widthPixels.
			   if (Build.VERSION.SDK_INT >= 11)
			   {
			     	w.getDefaultDisplay().getSize(size);
			       	width = size.x;  
			   }else{
				   
			       width = w.getDefaultDisplay().getWidth();
			       
			   }
			   
			   View v = new View(activity);
			   // Background strip as tall as the banner, drawn at alpha 210 out of 255.
			   RelativeLayout.LayoutParams vBackgroundLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, AndroidUtils.dpToPx(heigth));
			   v.setLayoutParams(vBackgroundLayoutParams);
			   v.setBackgroundResource(R.color.green);
			   v.getBackground().setAlpha(210);
			   smartView.addView(v);
			   
			   //Definimos grandes bloques para poder maquetar 
			   int parteImagen = width/2;
			   
			   widthImagen = AndroidUtils.dpToPx(heigth);
			   if(typeBanner==BANNER_TYPE.BANNER_TYPE_SMALL){
				   parteImagen = widthImagen + AndroidUtils.dpToPx(10); // Dejamos un pequeño margen
			   }
			   ImageView iv = new ImageView(activity);
			   RelativeLayout.LayoutParams ivBackgroundLayoutParams = new RelativeLayout.LayoutParams(widthImagen, widthImagen);
			   iv.setLayoutParams(ivBackgroundLayoutParams);
			   iv.setImageBitmap(imageAd);
			   iv.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
			   iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The scheme is added to the clickUrl field itself, so later clicks reuse
						// the normalized URL; the install button below does the same.
						clickUrl = clickUrl.trim();
						 if(!clickUrl.startsWith("http://") && !clickUrl.startsWith("https://")){
							 clickUrl = "http://"+clickUrl;
						 }
						 openStore(clickUrl, idApp, gameName);
						 SDKTarget.getInstance().sendLogEvent("2", getIdSdk());
					}
			   });
			   smartView.addView(iv);
			   
			   TextView tName = new TextView(activity);
			   tName.setText(gameName);
			   tName.setTextColor(Color.WHITE);
			   tName.setTextSize(16);
			   tName.setTypeface(tName.getTypeface(), Typeface.BOLD);
			   tName.setLines(1);
			   // Medium banners use the image column minus 10dp; small banners replace this with a
			   // third of the width minus 10dp.
			   int nameWidth = parteImagen - AndroidUtils.dpToPx(10);
			   RelativeLayout.LayoutParams tvNameLayoutParams = new RelativeLayout.LayoutParams(nameWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
			   if(typeBanner==BANNER_TYPE.BANNER_TYPE_SMALL){
				   tName.setTextSize(14);
				   nameWidth = width/3 - AndroidUtils.dpToPx(10);
				   tvNameLayoutParams = new RelativeLayout.LayoutParams(nameWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
				   tvNameLayoutParams.topMargin = AndroidUtils.dpToPx(5);
				   tvNameLayoutParams.leftMargin = parteImagen;
			   }else{
				   tvNameLayoutParams.topMargin = AndroidUtils.dpToPx(10);
				   tvNameLayoutParams.leftMargin = parteImagen;
			   }
			   tName.setLayoutParams(tvNameLayoutParams);
			   smartView.addView(tName);
			   
			   if(sdkConfig!=null && sdkConfig.getCurrency()!=null){
				   TextView tDesc = new TextView(activity);
				   
				   // A positive CPI is formatted to two decimals, so 1.5 becomes "1.50", and shown
				   // with the currency; otherwise the text without an amount is used.
				   if(sdkConfig.getCpi()>0){
					   	String value = sdkConfig.getCpi()+"";
						DecimalFormat df = new DecimalFormat("0.00");
						value = df.format(sdkConfig.getCpi());
					   	tDesc.setText(activity.getString(R.string.download_app_extra, value, sdkConfig.getCurrency()));
				   }else{
					   	tDesc.setText(activity.getString(R.string.download_app_without_extra));
				   }
				   tDesc.setTextColor(Color.WHITE);
				   tDesc.setTextSize(14);
				   tDesc.setTypeface(tDesc.getTypeface(), Typeface.BOLD);
				   tDesc.setGravity(Gravity.CENTER_VERTICAL);
				   RelativeLayout.LayoutParams tvDescLayoutParams =null;
				   if(typeBanner==BANNER_TYPE.BANNER_TYPE_SMALL){
					   // In the small banner the description fills the width left to the right of
					   // the name column.
					   tvDescLayoutParams = new RelativeLayout.LayoutParams(width - nameWidth - parteImagen, AndroidUtils.dpToPx(40));
					   tvDescLayoutParams.topMargin = AndroidUtils.dpToPx(5);
					   tvDescLayoutParams.leftMargin = parteImagen + nameWidth + AndroidUtils.dpToPx(10);
				   }else{
					   tvDescLayoutParams = new RelativeLayout.LayoutParams(nameWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
						// In the medium banner the description sits below the name, 60dp from the
						// top.
						tvDescLayoutParams.topMargin = AndroidUtils.dpToPx(10) + AndroidUtils.dpToPx(50);
						tvDescLayoutParams.leftMargin = parteImagen;
				   }
				   tDesc.setLayoutParams(tvDescLayoutParams);
			   
				   smartView.addView(tDesc);
			   }
			   
			   Button btnInstall = new Button(activity);
			   btnInstall.setText(activity.getString(R.string.download));
			   btnInstall.setBackgroundResource(R.color.orange);
			   btnInstall.setTextColor(Color.WHITE);
			   btnInstall.setTextSize(18);
			   
			   RelativeLayout.LayoutParams btnInstallLayoutParams = null;
			   if(typeBanner==BANNER_TYPE.BANNER_TYPE_SMALL){
				   btnInstall.setTextSize(12);
				   btnInstallLayoutParams = new RelativeLayout.LayoutParams(nameWidth, AndroidUtils.dpToPx(19));
				   // The button is placed 24dp above the bottom and is 19dp tall, leaving a 5dp
				   // gap; the medium layout uses 30dp and 25dp.
				   btnInstallLayoutParams.topMargin = AndroidUtils.dpToPx(heigth) - AndroidUtils.dpToPx(24);
				   btnInstallLayoutParams.leftMargin = parteImagen;
			   }else{
				   btnInstallLayoutParams = new RelativeLayout.LayoutParams(nameWidth, AndroidUtils.dpToPx(25));
				   btnInstallLayoutParams.topMargin = AndroidUtils.dpToPx(heigth) - AndroidUtils.dpToPx(30);
				   btnInstallLayoutParams.leftMargin = parteImagen;
			   }
			   btnInstall.setLayoutParams(btnInstallLayoutParams);
			   btnInstall.setPadding(0, 0, 0, 0);
			   btnInstall.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						clickUrl = clickUrl.trim();
						 if(!clickUrl.startsWith("http://") && !clickUrl.startsWith("https://")){
							 clickUrl = "http://"+clickUrl;
						 }
						 openStore(clickUrl, idApp, gameName);
						 SDKTarget.getInstance().sendLogEvent("2", getIdSdk());
					}
			   });
			   smartView.addView(btnInstall);
			   
			   
			   // "0" is logged when an offer is displayed, and "2" when it is clicked.
			   SDKTarget.getInstance().sendLogEvent("0", getIdSdk());
			   if(postExecute!=null){
					// Captures the current token and drops earlier callbacks so only one refresh
					// is pending; after 15 seconds it shows the next queued offer unless the token
					// has changed.
					final long oldContinueIterating = continueIterating;
					postExecute.removeCallbacksAndMessages(null);
					postExecute.postDelayed(new Runnable() {
				     	@Override
				     	public void run() {
				     		C2WLog.e(TAG, "postDelayed "+continueIterating+" "+oldContinueIterating);
				     		if(continueIterating==oldContinueIterating){
				     			callBanner();
				     		}
				     	}
				   }, 15000);
				}
			}
	    }
	}
}
