/*
 * Shows PubNative ads inside a layout of the host activity, and hands over to the next SDK through
 * SDKTarget.nextSdk whenever no ad can be shown. onResume reads the JSON config (renew flag, ad
 * count, app token, per-screen size) and calls callBanner. callBanner either shows from the cached
 * `apps` array or starts GetAdsJSONTask, whose listener stores the "ads" array and calls showAd.
 * showAd takes the first ad whose app is not installed or blacklisted and renders it, either as a
 * native-style banner through DownloadImageTask or as a GIF in a WebView; both paths schedule
 * another callBanner 10 seconds later on postExecute. The static continueIterating timestamp
 * guards those delayed refreshes: onPause, openStore and each fallback set it to 0, so a pending
 * refresh sees a changed value and does nothing.
 */
package com.cysavik.c2wsdk.sdks.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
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

import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.pubnative.sdk.model.AdFormat;
import net.pubnative.sdk.model.request.AdRequest;
import net.pubnative.sdk.task.GetAdsJSONTask;

import org.droidparts.concurrent.task.AsyncTaskResultListener;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PubNativeSDK extends Sdk {

	private String TAG = "SDK-PubNativeSDK";
	/**
	 * Static and replaced on every getInstance call, so the last config passed in applies to the
	 * single shared instance.
	 */
	static SdkConfig sdkConfig;
	/**
	 * Created lazily by the first getInstance call and reused afterwards.
	 */
	private static PubNativeSDK INSTANCE = null;
	/**
	 * Static, so an app_token read from one config stays in use for later configs that carry no
	 * app_token key.
	 */
	private static String APP_TOKEN = "YOUR_PUBNATIVE_APP_TOKEN";
	/**
	 * Set to the current time in onResume, and 0 once iteration stops. Each delayed refresh
	 * captures the value at scheduling time and only calls callBanner if the value is still the
	 * same.
	 */
	private static long continueIterating = 0;
	protected int drawable_3= R.drawable.cyan;
	/**
	 * Created in onResume and set to null in onPause, so no refresh can be scheduled while paused.
	 */
	private Handler postExecute;
	private RelativeLayout smartView;
	/**
	 * Banner height in dp, converted with dpToPx when laying out; the width is only sent in the ad
	 * request.
	 */
	private int heigth = 0;
	private int width = 0;
	
	/**
	 * Ads not yet consumed. Null means a download is needed; empty means every fetched ad was used
	 * or skipped.
	 */
	private JSONArray apps;
	private boolean renewPubNativeListWhenEmpty;
	/**
	 * True once any ad has been displayed since the last onResume. Together with the renew flag,
	 * it makes showAd download again instead of falling back.
	 */
	private boolean minimumOneAdShowed;
	private String cnt;
	/**
	 * Selects the NATIVE request format and the banner_url field; onResume always sets it to true.
	 */
	private boolean adNative=false;

	/**
	 * Returns the shared instance and overwrites the static config for every holder of that
	 * instance.
	 */
	public static PubNativeSDK getInstance(SdkConfig sdk) {
		if (INSTANCE == null) {
			INSTANCE = new PubNativeSDK();
		}
		sdkConfig=sdk;
		return INSTANCE;

	}

	@Override
	protected int getDrawable() {
		return drawable_3;
	}
	@Override
	protected int getIdSdk() {
		// This id identifies the SDK in nextSdk, in log events and in the installed-app records
		// written by openStore.
		return 10;
	}
	@Override
	protected void init() {
		setInitialized(true);
	}

	@Override
	protected void onResume(SDKTargetCallback cActivity, Activity act, int idLay, int idM) {
		C2WLog.e(TAG, "onResume: ");
		setCurrectActivity(cActivity);
		setActivity(act);
		setIdLayout(idLay);
		setIdMain(idM);
		// A fresh timestamp makes any refresh scheduled before this resume compare unequal, so it
		// does not fire callBanner.
		continueIterating = new Date().getTime();
		if (postExecute == null) {
			postExecute = new Handler();
        }else{
			postExecute.removeCallbacks(null);
		}
		cnt="5";
		this.renewPubNativeListWhenEmpty=false;
		String[] bannerSizesForScreen;
		boolean formatBig =true;
		this.minimumOneAdShowed=false;

		// Clearing the cache forces callBanner to download a fresh ad list on every resume.
		this.apps=null;
		if(sdkConfig!=null && sdkConfig.getJsonConfig()!=null) {
			try {
				JSONObject jObject = new JSONObject(sdkConfig.getJsonConfig());
				
				// Only the string "1" enables renewing; any other value disables it.
				if(jObject.has("renew")) {
					String renew = jObject.getString("renew");
					if("1".equals(renew))renewPubNativeListWhenEmpty=true;
					else renewPubNativeListWhenEmpty=false;
				}
				
				if ( jObject.has("cnt") ){
					String cntRc = jObject.getString("cnt");
					
					this.cnt=(cntRc);
				}
				if ( jObject.has("app_token") ){
					String app_token = jObject.getString("app_token");
					APP_TOKEN=app_token;
					
				}
				// "ss" is a comma-separated list indexed by the current screen id: "0" selects the
				// 320x50 size, "1" or any other value keeps 320x170. For example, "1,0,1" with
				// idScreen 1 gives "0", so the banner is small. An index beyond the list keeps the
				// default.
				if(jObject.has("ss")) {
					bannerSizesForScreen = jObject.getString("ss").split(",");

					int idScreen = SDKTarget.getInstance().idScreen;
					if(bannerSizesForScreen != null && bannerSizesForScreen.length > idScreen )
					{
						String size = bannerSizesForScreen[idScreen];

						if(size!=null) {
							if ("0".equals(size)) {
								formatBig = false;
							} else if ("1".equals(size)) {
								formatBig = true;
							}
						}
					}
				}
			} catch (JSONException e) {
				C2WLog.e(TAG, "Error decoding json config " + sdkConfig.getJsonConfig());
			}
		}

		this.adNative = true;
		if (formatBig) {
			heigth = 170;
			width = 320;
		} else {
			heigth = 50;
			width = 320;
		}
		if (!isInitialized())
			init();

		// Every branch ends in callBanner, so the onlyBanners and interstitial flags do not change
		// the outcome here.
		if (sdkConfig != null && sdkConfig.getOnlyBanners() == 0) { // !onlyBanners
			if (SDKTarget.getInstance().interstitialShowed) {
				// Si ya se encontró interstitial show banner
				callBanner();
			} else {
				callBanner();
			}
		} else {
			// onlyBanners siempre muestra bannner
			callBanner();
		}
	}

	@Override
	protected void onStop() {
		
	}

	@Override
	protected void onKeyUp(int keyCode, KeyEvent event) {
		
	}

	@Override
	protected void onBackPressed() {
		
	}

	@Override
	protected void onPause() {		
		continueIterating = 0;
		if(postExecute!=null){
			postExecute.removeCallbacks(null);
			postExecute = null;
		}
		if(smartView!=null)smartView.removeAllViews();
	}
	/**
	 * Decides between showing from cache, falling back, or downloading. With a non-empty cache it
	 * shows directly. With an empty cache it falls back unless renew is on, in which case it
	 * downloads like the null case. Any exception also falls back.
	 */
	protected void callBanner() {
		C2WLog.e(TAG, "callBanner");
		try {
			if(apps!=null && apps.length()>0) {

				C2WLog.e(TAG, "PubNative: AdRequest tenemos cache");
				this.showAd();
			}
			else{
				if(apps!=null && apps.length()==0 && !renewPubNativeListWhenEmpty){
					C2WLog.e(TAG, "PubNative: AdRequest cache vacía llamamos a nuevo sdk");
					continueIterating = 0;
					SDKTarget.getInstance().nextSdk(getIdSdk(), idLayout, idMain);
				}
				else {
					C2WLog.e(TAG, "PubNative: AdRequest descargamos");
					AdRequest req = getAdRequest();
					new GetAdsJSONTask(activity, req, resultListener).execute();
				}
			}
		} catch (Exception e) {
			C2WLog.e(TAG, "error: " + e.getMessage());
			continueIterating = 0;
			SDKTarget.getInstance().nextSdk(getIdSdk(), idLayout, idMain);
		}
	}
	
	/**
	 * Builds the request with the NATIVE format and a 100x100 icon. The ad_count and app_token
	 * parameters are added after fillInDefaults.
	 */
	private AdRequest getAdRequest() {
		AdFormat format;
		if(adNative) format= AdFormat.NATIVE;
		else format= AdFormat.IMAGE;
		Map<String, String> params = new HashMap<String, String>();
		params.put("ad_count", cnt);
		params.put("app_token", APP_TOKEN);
		AdRequest req = new AdRequest(params.get("app_token"), format);
		req.fillInDefaults(activity);
		req.setIconSize(100, 100);
		req.setBannerSize(width, heigth);
		req.getParams().putAll(params);
		return req;
	}

	/**
	 * Runs when GetAdsJSONTask completes. A response without an "ads" array falls back to the next
	 * SDK; otherwise the array replaces the cache and showAd runs.
	 */
	private final AsyncTaskResultListener<JSONObject> resultListener = new AsyncTaskResultListener<JSONObject>() {

		@Override
		public void onAsyncTaskSuccess(JSONObject resp) {
			C2WLog.e(TAG, "onAsyncTaskSuccess");
			// The indented string is only used for logging. If toString fails, an empty string is
			// logged.
			String jsonStr = "";
			try {
				jsonStr =  resp.toString(2);
			} catch (JSONException e) {
				
			}
			jsonStr = jsonStr.replace("\\/", "/");
			C2WLog.e(TAG, "jsonStr: " + jsonStr);
			try {
				apps = resp.getJSONArray("ads");
				showAd();
			} catch (Exception e) {
				C2WLog.e(TAG, e.getMessage());
				continueIterating = 0;
				SDKTarget.getInstance().nextSdk(getIdSdk(), idLayout, idMain);
				return;
			}
		}

		@Override
		public void onAsyncTaskFailure(Exception ex) {
			C2WLog.e(TAG, "onAsyncTaskFailure -> " + ex.getMessage());
			continueIterating = 0;
			SDKTarget.getInstance().nextSdk(getIdSdk(), idLayout, idMain);
		}
	};


	/**
	 * Scans the cache in order for the first ad that can be shown. Ads that cannot be shown are
	 * consumed. Falls back when nothing is shown, unless renewing is allowed.
	 */
	public void showAd() {
		try {
			if(apps!=null && apps.length()>0) {
				boolean adShowed = false;
				JSONArray appsTemp = apps;
				for(int i=0;i<appsTemp.length();i++) {

					JSONObject ad = (JSONObject) appsTemp.get(i);
					// keep only the ads after the current one for the next refresh
					apps = new JSONArray();
					if(appsTemp.length()>1) {
						for (int j = i + 1; j < appsTemp.length(); j++) {
							apps.put(appsTemp.get(j));
						}
					}
					// A missing click_url or image field throws JSONException, which aborts the
					// scan and falls back through the outer catch.
					String click_url = (String)ad.get("click_url");
					String icon_url = "";
					if(ad.has("icon_url")){
						icon_url = ad.getString("icon_url");
					}
					String title = "";
					if(ad.has("title")){
						title = ad.getString("title");
					}
					String cta_text = activity.getString(R.string.download);;
					if(ad.has("cta_text")){
						cta_text = ad.getString("cta_text");
					}
                    String store_id = "";
                    String image_url;
                    if(adNative){
                    	image_url = (String)ad.get("banner_url");
                    }else{
                    	image_url = (String)ad.get("image_url");
                    }
					String installed = "";
                	String category = "";
                    if(ad.has("app_details")){
                    	JSONObject appDetails = ad.getJSONObject("app_details");
                    	if(appDetails.has("store_id")){
                    		store_id = (String)appDetails.get("store_id");
                    	}
                    	if(appDetails.has("category")){
                    		category = (String)appDetails.get("category");
                    	}
                    }

					// Ads without a store_id are skipped entirely: they are not shown and no
					// beacon is sent.
					if(store_id!=null && !"".equals(store_id)) {
						try {
							UserSdk user = C2WSDK.getLocalUser();
							if (user != null) {
								// Tags the click with user and app, e.g. user 42 and store_id
								// "com.a" append "&sub_id=42-com.a".
								click_url = click_url + "&sub_id=" + Integer.toString(user.getUserId()) + "-" + store_id;
							}
						} catch (Exception e) {
							C2WLog.e(TAG, "Error Exception PubNative userId: " + e.getMessage());
						}

						DBManager dbManager = DBManager.getInstance(activity);
						boolean isPreviouslyInstalled = dbManager.checkSdkAppPreviouslyInstalled(store_id);
						boolean isActuallyInstalled = C2WSDK.validateCampaignInstalled(store_id);
						boolean isAppBlackList = false;

						if(SDKTarget.getInstance().getBl()!=null) {
							isAppBlackList = SDKTarget.getInstance().getBl().contains(store_id);
							if (isAppBlackList) dbManager.insertLogMessage("app bl: " + store_id);
						}
						// The flag is only appended to the impression URL; such ads are still
						// skipped below.
						if (isAppBlackList || isPreviouslyInstalled || isActuallyInstalled)
							installed = "&installed=1";

						// A missing beacons array throws and sends the whole call to the fallback.
						// Only the first beacon is used, and only when its type is "impression".
						// It fires even for skipped ads, carrying the installed flag.
						JSONArray beacons = ad.getJSONArray("beacons");
						if (beacons.length() > 0) {
							JSONObject beacon = (JSONObject) beacons.get(0);
							String type = (String) beacon.get("type");
							if ("impression".equals(type)) {
								String url = (String) beacon.get("url");
								if (url != null && !"".equals(url)) {
									new RequestTask().execute(url + installed);
								}
							}
						}
						// Shows the ad only when the app is not previously recorded, not currently
						// installed and not blacklisted.
						if (!isPreviouslyInstalled && !isActuallyInstalled && !isAppBlackList) {
							adShowed = true;
							this.minimumOneAdShowed=true;
							// Static images go through DownloadImageTask; the break keeps the rest
							// of the list in the cache for the next refresh.
							if (!image_url.endsWith("gif")) {
								new DownloadImageTask(image_url, click_url, icon_url, title, category, cta_text, store_id).execute();
								SDKTarget.getInstance().sendLogEvent("0",getIdSdk());
								break;
							}else{
								// GIFs are shown in a WebView. If the layout is not found, there
								// is no break, so the loop goes on to later ads even though
								// adShowed is already true.
								smartView = (RelativeLayout) activity.findViewById(idLayout);
								if (smartView != null) {

									WebView wv = new WebView(activity);
									wv.setWebViewClient(new ChadWebClient());
									StringBuffer sb = new StringBuffer();
									sb.append("<!doctype html><html lang=\"en\"><head><meta charset=\"UTF-8\"><title></title></head><body style=\"margin: 0;padding: 0;text-align: center;\">");
									// The custom scheme prefix lets ChadWebClient catch the tap
									// and open the click URL outside the WebView.
									sb.append("<a href=\"c2w-openbrowser:").append(click_url).append("\">");
									sb.append("<img src=\"").append(image_url).append("\" width=\"").append("100%").append("\" height=\"").append(heigth).append("\"></a></body></html>");
									wv.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8", null);
									smartView.removeAllViews();
									smartView.addView(wv);
									if (postExecute != null) {
										final long oldContinueIterating = continueIterating;
										// Clears any earlier pending refresh so only one delayed
										// callBanner is queued at a time.
										postExecute.removeCallbacksAndMessages(null);
										postExecute.postDelayed(new Runnable() {
											@Override
											public void run() {
												C2WLog.e(TAG, "postDelayed " + continueIterating + " " + oldContinueIterating);
												if (continueIterating == oldContinueIterating) {
													callBanner();
												}
											}
										}, 10000);
									}
									SDKTarget.getInstance().sendLogEvent("0",getIdSdk());
									break;
                                }
                            }
                        }
                    }
                    
				}
				
				// When at least one ad was shown this session and renew is on, a new download
				// starts, but only while iteration has not been stopped. Otherwise the next SDK
				// takes over.
				if(!adShowed) {
					if(minimumOneAdShowed && renewPubNativeListWhenEmpty ){
						if(continueIterating>0) callBanner();
					}else {
						C2WLog.e(TAG, "onAsyncTaskSuccess no available ads");
						continueIterating = 0;
						SDKTarget.getInstance().nextSdk(getIdSdk(), idLayout, idMain);
					}
				}
			}else{
				C2WLog.e(TAG, "onAsyncTaskSuccess next");
				continueIterating = 0;
				SDKTarget.getInstance().nextSdk(getIdSdk(), idLayout, idMain);
			}
		} catch (Exception e) {
			C2WLog.e(TAG, "showAd -> " +e.getMessage());
			continueIterating = 0;
			SDKTarget.getInstance().nextSdk(getIdSdk(), idLayout, idMain);
			return;
		}
	}

	/**
	 * Opens the click URL in an external activity, stops further refreshes by zeroing
	 * continueIterating, and logs event "2". A non-empty app id is recorded under this SDK's id at
	 * most once.
	 */
	public void openStore(String url, String idApp, String nombreApp){
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(browserIntent);
		continueIterating = 0;
		C2WSDK.needCheckCPD = true;
		SDKTarget.getInstance().sendLogEvent("2", getIdSdk());

		if(idApp!=null && !"".equals(idApp)) {
			if(nombreApp==null)nombreApp = "";
			DBManager dbManager = DBManager.getInstance(activity);
			if (!dbManager.checkSdkApp(getIdSdk()+"", idApp)) {
				dbManager.insertSdkApp(getIdSdk()+"", idApp, nombreApp);
			}
		}
	}
	@SuppressLint("NewApi")
	private class DownloadImageTask extends AsyncTask<Void, Void, Void> {

		private String imageUrl;
		private Bitmap imageAd = null;
		private String clickUrl;
		private String iconUrl;

		private Bitmap iconAd  = null;
		private String gameName;
		private String category;
		private String ctaText;
		private String storeId;

		public DownloadImageTask(String image_url, String click_url, String icon_url, String game_name, String category, String ctaText, String store_id){
			this.imageUrl = image_url;
			this.clickUrl = click_url;
			this.iconUrl = icon_url;
			this.gameName = game_name;
			this.category = category;
			this.ctaText = ctaText;
			this.storeId = store_id;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// If the image download throws, the icon is not attempted. Failed bitmaps stay null,
			// and the views are still built without them.
			try {
				InputStream in = new java.net.URL(this.imageUrl).openStream();
				imageAd = BitmapFactory.decodeStream(in);

				// An empty icon_url makes the URL constructor throw. The exception is caught after
				// the main image has already been decoded, so the banner shows without an icon.
				InputStream inIcon = new java.net.URL(this.iconUrl).openStream();
				iconAd = BitmapFactory.decodeStream(inIcon);
			} catch (Exception e) {
				C2WLog.e("Error", e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// The layout is looked up again at display time. If it is no longer present, nothing
			// is drawn and no refresh is scheduled.
			smartView = (RelativeLayout) activity.findViewById(idLayout);
			if (smartView != null) {

				smartView.removeAllViews();
				DisplayMetrics metrics = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
				int widthPixels = metrics.widthPixels;

				Point size = new Point();
				int width=0;
				WindowManager w = activity.getWindowManager();

				// Screen width in pixels; getSize needs API 13, so older devices use the
				// deprecated getWidth.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					w.getDefaultDisplay().getSize(size);
					width = size.x;
				}
				else
				{
					width = w.getDefaultDisplay().getWidth();
				}
				ImageView iv =new ImageView(activity);
				iv.setLayoutParams(new ViewGroup.LayoutParams(width,AndroidUtils.dpToPx(heigth)));     
				iv.setImageBitmap(imageAd);
				iv.setScaleType(ScaleType.FIT_XY); 
				iv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						clickUrl = clickUrl.trim();
						if (!clickUrl.startsWith("http://") && !clickUrl.startsWith("https://"))
							clickUrl = "http://" + clickUrl;
						openStore(clickUrl, storeId, gameName);
					}
				});
				smartView.addView(iv);

				View v = new View(activity);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				// Places a 55dp strip along the bottom of the banner. With heigth 170, it starts
				// 115dp from the top, and the icon (125dp), name (120dp), category (145dp) and
				// button (140dp) sit inside it.
				layoutParams.topMargin = AndroidUtils.dpToPx(heigth)-AndroidUtils.dpToPx(55);
				v.setLayoutParams(layoutParams);
				v.getLayoutParams().height = AndroidUtils.dpToPx(55);
				v.setBackgroundResource(R.color.green);
				v.getBackground().setAlpha(210);

				smartView.addView(v);

				ImageView iIcon =new ImageView(activity);
				RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(AndroidUtils.dpToPx(35),AndroidUtils.dpToPx(35));
				layoutParams1.topMargin = AndroidUtils.dpToPx(heigth)-AndroidUtils.dpToPx(45);
				layoutParams1.leftMargin = AndroidUtils.dpToPx(10);
				iIcon.setLayoutParams(layoutParams1);
				iIcon.setImageBitmap(iconAd);
				iIcon.setScaleType(ScaleType.FIT_XY);
				smartView.addView(iIcon);

				TextView tName= new TextView(activity);
				tName.setText(gameName);
				tName.setTextColor(Color.WHITE);
				tName.setTextSize(16);
				tName.setTypeface(tName.getTypeface(), 1);
				tName.setLines(1);

				// The name spans the screen width minus its 55dp left margin, which leaves room
				// for the icon at 10–45dp.
				int nameWidth = width - AndroidUtils.dpToPx(55);
				RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(nameWidth,RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams2.topMargin = AndroidUtils.dpToPx(heigth)-AndroidUtils.dpToPx(50);
				layoutParams2.leftMargin= AndroidUtils.dpToPx(55);
				tName.setLayoutParams(layoutParams2);
				smartView.addView(tName);


				TextView tCategory = new TextView(activity);
				tCategory.setText(category);
				tCategory.setTextColor(Color.WHITE);
				tCategory.setTextSize(14);
				tCategory.setLines(1);

				// Category is limited to roughly the left half of the screen, so it does not run
				// under the right-aligned button.
				int categoryWidth = (width/2) - AndroidUtils.dpToPx(65);
				RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(categoryWidth,RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams3.topMargin = AndroidUtils.dpToPx(heigth)-AndroidUtils.dpToPx(25);
				layoutParams3.leftMargin = AndroidUtils.dpToPx(55);
				tCategory.setLayoutParams(layoutParams3);
				smartView.addView(tCategory);


				Button btnInstall = new Button(activity);
				btnInstall.setText(ctaText);
				btnInstall.setBackgroundResource(R.color.orange);
				btnInstall.setTextColor(Color.WHITE);
				btnInstall.setTextSize(18);

				// The install button is half the name width, is 25dp high, and is anchored 10dp
				// from the right edge.
				int btnInstallWidth = nameWidth /2;
				RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(btnInstallWidth,AndroidUtils.dpToPx(25));
				layoutParams4.topMargin = AndroidUtils.dpToPx(heigth)-AndroidUtils.dpToPx(30);
				layoutParams4.rightMargin = AndroidUtils.dpToPx(10);
				layoutParams4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				btnInstall.setLayoutParams(layoutParams4);
				btnInstall.setPadding(0, 0, 0, 0);
				btnInstall.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						clickUrl = clickUrl.trim();
						if (!clickUrl.startsWith("http://") && !clickUrl.startsWith("https://"))
							clickUrl = "http://" + clickUrl;
						openStore(clickUrl, storeId, gameName);
					}
				});
				smartView.addView(btnInstall);

				// Same refresh scheme as the GIF path: one pending callBanner after 10 seconds,
				// cancelled by any change to continueIterating.
				if (postExecute != null) {
					final long oldContinueIterating = continueIterating;
					postExecute.removeCallbacksAndMessages(null);
					postExecute.postDelayed(new Runnable() {
						@Override
						public void run() {
							C2WLog.e(TAG, "postDelayed " + continueIterating + " " + oldContinueIterating);
							if (continueIterating == oldContinueIterating) {
								callBanner();
							}
						}
					}, 10000);
				}
			}
		}
	}

	/**
	 * Handles link taps inside the GIF WebView, sending only links with the custom scheme to
	 * openStore.
	 */
	class ChadWebClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			boolean hasOverrided = false;

			// links tagged with the c2w-openbrowser: scheme open in the external browser
			if (url.startsWith("c2w-openbrowser:")) 
			{
				url =  url.replaceFirst("c2w-openbrowser:", "").trim(); 

				if (!url.startsWith("http://") && !url.startsWith("https://"))
					url = "http://" + url;
				openStore(url,null,null);
				hasOverrided = true;
			} else {
				// default behavior - any links would redirect this WebView
				return super.shouldOverrideUrlLoading(view, url);
			}
			return hasOverrided;
		}
	}
}
