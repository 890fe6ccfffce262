package com.cysavik.c2wsdk.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.cysavik.c2wsdk.R;
import com.cysavik.c2wsdk.base.ChadWebClient;
import com.cysavik.c2wsdk.beans.Campana;
import com.cysavik.c2wsdk.service.DBManager;
import com.cysavik.c2wsdk.service.MapperManager;
import com.cysavik.c2wsdk.strategies.adsteps.AdStep;
import com.cysavik.c2wsdk.strategies.manager.AdStepsManager;
import com.cysavik.c2wsdk.strategies.manager.WebParserManager;
import com.cysavik.c2wsdk.utils.C2WLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.json.JSONObject;

/**
 * View that hosts the SDK's own campaigns. It picks the campaign to show from the stored ones and
 * their limits, hands it to AdStepsManager with the map of its views, and routes the links of its
 * web views to WebParserManager. The strategies reach it through their "context" field.
 */
public class CysaVikComponentBase extends RelativeLayout {

	public static final String TAG = "CysaVik - Component";

	/** Times each campaign was started since the process began, for the repSesion limit. */
	private static final Map<Integer, Integer> showsInSession = new HashMap<Integer, Integer>();

	/** A full web page is open in some component. */
	private static boolean playingFull = false;

	public Timer timerBanner;
	public String lastBanner;
	public boolean canShowVideoBanner = true;
	public boolean canCloseAdAmp = true;

	public WebView webAd;
	public WebView webAdAmp;
	public WebView webAdFull;
	public View rLayoutAdFull;
	public View rwebAdAmp;
	public View lLayoutAdAmp;

	public AdStepsManager steps;

	protected Activity activity;
	protected Campana campana;
	protected Map<String, View> views = new HashMap<String, View>();
	protected View adView;
	protected View adSpotView;
	protected View layoutSdk;
	protected VideoView videoAd;
	protected VideoView videoAdAmp;
	protected boolean paused = false;

	private boolean playing = false;

	public CysaVikComponentBase(Context context) {
		super(context);
		init(context);
	}

	public CysaVikComponentBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void init(Context context) {
		// The view may be inflated with a wrapper of the activity, such as a themed context.
		Context ctx = context;
		// The loop unwraps context wrappers until an Activity is found. With an application
		// context, activity stays null and runOnUi falls back to post.
		while (ctx instanceof ContextWrapper && !(ctx instanceof Activity)) {
			ctx = ((ContextWrapper) ctx).getBaseContext();
		}
		if (ctx instanceof Activity) {
			activity = (Activity) ctx;
		}

		// The layout is attached to this view before the findViewById calls below.
		LayoutInflater.from(context).inflate(R.layout.c2wsdk_component, this, true);

		adView = findViewById(R.id.adView);
		adSpotView = findViewById(R.id.adSpotView);
		layoutSdk = findViewById(R.id.layoutSdk);
		rLayoutAdFull = findViewById(R.id.rLayoutAdFull);
		rwebAdAmp = findViewById(R.id.rwebAdAmp);
		lLayoutAdAmp = findViewById(R.id.lLayoutAdAmp);
		webAd = (WebView) findViewById(R.id.webAd);
		webAdAmp = (WebView) findViewById(R.id.webAdAmp);
		webAdFull = (WebView) findViewById(R.id.webAdFull);
		videoAd = (VideoView) findViewById(R.id.videoAd);
		videoAdAmp = (VideoView) findViewById(R.id.videoAdAmp);

		// Keys read by AdStep.
		views.put("adView", adView);
		views.put("adBannerView", findViewById(R.id.adBannerView));
		views.put("adSpotView", adSpotView);
		views.put("rvideoAd", findViewById(R.id.rvideoAd));
		views.put("rvideoAdAmp", findViewById(R.id.rvideoAdAmp));
		views.put("rwebAdAmp", rwebAdAmp);
		views.put("imageBannerView", findViewById(R.id.imageAd));
		views.put("imageSpotView", findViewById(R.id.imageAdAmp));
		views.put("imageFullView", findViewById(R.id.imageAdFull));
		views.put("videoBannerView", videoAd);
		views.put("videoSpotView", videoAdAmp);
		views.put("videoFullView", findViewById(R.id.videoAdFull));
		views.put("htmlBannerView", webAd);
		views.put("htmlSpotView", webAdAmp);
		views.put("htmlFullView", webAdFull);

		// activity may still be null here; ComponentWebClient reads it again for each link.
		ChadWebClient webClient = new ComponentWebClient(activity);
		WebView[] webs = { webAd, webAdAmp, webAdFull };
		for (WebView web : webs) {
			web.getSettings().setJavaScriptEnabled(true);
			web.setWebViewClient(webClient);
		}

		// The end of the video spot is its impact; the sequence then goes on.
		videoAdAmp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// The impact is sent only while a campaign is set.
				if (campana != null) {
					sendEvent(campana, Campana.EVENT.SPOT_IMPACT);
				}
				canShowVideoBanner = true;
				exitSpotTask();
			}
		});
		videoAdAmp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				C2WLog.e(TAG, "video spot error " + what + "/" + extra);
				canShowVideoBanner = true;
				exitSpotTask();
				// Returning true marks the error as handled, so VideoView shows no error dialog
				// and onCompletion is not called.
				return true;
			}
		});

		findViewById(R.id.btnCloseAdFull).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeFullWeb();
			}
		});
	}

	public Activity getActivity() {
		return activity;
	}

	public boolean isPlaying() {
		return playing;
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}

	public static void setPlayingFull(boolean full) {
		// This flag is static, so a full page open in any component blocks openAds in all of them.
		playingFull = full;
	}

	public static boolean isPlayingFull() {
		return playingFull;
	}

	/**
	 * Opens the spot of the banner being shown. Timers call it after the campaign's first delay;
	 * nothing happens while paused or when a spot or the full page is already open.
	 */
	public void openAds() {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				// Timer threads call this, so the checks run on the UI thread along with the step.
				if (steps == null || paused || playingFull || isVisible(adSpotView)) {
					return;
				}
				// A step taken from the page (nextStep) can leave the flag of a closed spot set;
				// the spot content is only loaded while it is clear.
				setPlaying(false);
				// Video banners stay blocked while the spot is open. Spot completion, spot error
				// and showCampana allow them again.
				canShowVideoBanner = false;
				// next moves the sequence forward and apply shows the result, so the order of
				// these two calls matters.
				steps.next();
				steps.apply();
			}
		});
	}

	/**
	 * Closes the open spot and goes on to the next step of the campaign. Without an open spot it
	 * does nothing, so a full page opened from the banner leaves the sequence where it is.
	 */
	public void exitSpotTask() {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				if (steps == null || !isVisible(adSpotView)) {
					return;
				}
				// Drops the spot's pending task, so it cannot close the following step.
				steps.getCancelTask();
				if (isVisible(rwebAdAmp)) {
					// Loading a blank page stops the spot page.
					webAdAmp.loadUrl(AdStepsManager.ABOUT_BLANK);
				}
				if (videoAdAmp.isPlaying()) {
					videoAdAmp.stopPlayback();
				}
				// The flag is read before it is cleared, so a play is reported only once.
				boolean wasPlaying = isPlaying();
				setPlaying(false);
				if (wasPlaying) {
					C2WSDK.sbWinningMoney(true);
				}
				// Cleanup happens even while paused. The sequence then waits, and nextAd picks up
				// after onResume.
				if (paused) {
					return;
				}
				if (steps.next() == null) {
					// No step follows: the spot is closed on its own.
					adSpotView.setVisibility(View.GONE);
					C2WSDK.canShowNewBanner = true;
				}
				steps.apply();
			}
		});
	}

	/**
	 * Hook run when FullWebStrategy opens the full page: the videos under it stop playing.
	 */
	public void whenOpenFullWeb() {
		// The videos are paused, not stopped, so closeFullWeb can restart the spot video.
		if (videoAd.isPlaying()) {
			videoAd.pause();
		}
		if (videoAdAmp.isPlaying()) {
			videoAdAmp.pause();
		}
	}

	/**
	 * Closes the full page (its close button). The banner timer was cancelled when it opened, so
	 * a new banner is allowed again.
	 */
	protected void closeFullWeb() {
		webAdFull.loadUrl(AdStepsManager.ABOUT_BLANK);
		webAdFull.setVisibility(View.GONE);
		rLayoutAdFull.setVisibility(View.GONE);
		setPlayingFull(false);
		// A visible spot video resumes and keeps the playing flag. Otherwise the play ends and
		// portrait is set again.
		if (isVisible(videoAdAmp)) {
			videoAdAmp.start();
		} else {
			if (isPlaying()) {
				C2WSDK.sbWinningMoney(true);
			}
			setPlaying(false);
			if (activity != null) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
		C2WSDK.canShowNewBanner = true;
	}

	/**
	 * Tells the app when the ad turns the screen, so it can give the ad the whole window.
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Landscape is reported only while an ad plays or a full page is open. Portrait is
			// always reported.
			if (isPlaying() || playingFull) {
				C2WSDK.sbLandscapeWindow();
			}
		} else {
			C2WSDK.sbPortraitWindow();
		}
	}

	/**
	 * Shows the first stored campaign that its limits allow now. Returns false when there is none.
	 */
	protected boolean showNextCampana() {
		Campana next = getNextCampana();
		if (next == null) {
			return false;
		}
		showCampana(next);
		return true;
	}

	/**
	 * Starts the campaign from its first step.
	 */
	protected void showCampana(Campana c) {
		if (steps != null) {
			steps.getCancelTask();
		}
		if (timerBanner == null) {
			// Some strategies cancel it before any step has scheduled one: a cancelled timer
			// stands in until then.
			timerBanner = new Timer(true);
			timerBanner.cancel();
		}
		campana = c;
		setPlaying(false);
		canShowVideoBanner = true;
		canCloseAdAmp = true;
		synchronized (showsInSession) {
			Integer shows = showsInSession.get(c.getIdCampana());
			// The start is counted here, even when the campaign turns out to have no step.
			showsInSession.put(c.getIdCampana(), shows == null ? 1 : shows + 1);
		}

		// Freed again by the banner's impact task, or when the cycle ends.
		C2WSDK.canShowNewBanner = false;
		// The network layout is hidden while a campaign of the SDK is shown.
		layoutSdk.setVisibility(View.GONE);

		steps = new AdStepsManager(activity, views, this);
		steps.init(campana, activity, this, views);
		AdStep step = steps.next();
		steps.apply();
		if (step == null) {
			// Nothing to show for this campaign (no content, or an image too big to decode).
			C2WSDK.canShowNewBanner = true;
		}
	}

	/**
	 * The stored campaigns come visible and downloaded, least seen first. The first one whose
	 * limits allow it now is returned, or null.
	 */
	protected Campana getNextCampana() {
		DBManager dbManager = DBManager.getInstance(getContext().getApplicationContext());
		ArrayList<Campana> campanas = dbManager.getCampanas(-1);
		// One time value is used for every campaign in the pass.
		Calendar now = Calendar.getInstance();
		for (Campana c : campanas) {
			// isAllowed can also hide a campaign as it checks, so this pass can change the stored
			// list.
			if (isAllowed(dbManager, c, now)) {
				return c;
			}
		}
		return null;
	}

	/**
	 * calendario holds one flag per day of the year and horario one per hour, '1' meaning allowed
	 * (positions past the end allow). finAno is the last year of the campaign when it holds a
	 * year. repSesion counts the starts in this process; repUsuario and repDia count the saldo
	 * entries of the consumer events, in total and today. A campaign that used up repUsuario is
	 * hidden. connectionType 1 asks for Wi-Fi and 2 for mobile data; distancia (km) limits the
	 * distance to latitud/longitud when the device location is known.
	 */
	private boolean isAllowed(DBManager dbManager, Campana c, Calendar now) {
		int id = c.getIdCampana();
		// DAY_OF_YEAR starts at 1, so 1 January reads index 0 and 3 February reads index 33.
		// HOUR_OF_DAY (0 to 23) is used as is. Day 366 reads past a 365-flag string, which allows.
		if (!isFlagOn(c.getCalendario(), now.get(Calendar.DAY_OF_YEAR) - 1)
				|| !isFlagOn(c.getHorario(), now.get(Calendar.HOUR_OF_DAY))) {
			return false;
		}
		// A value below 2000, such as 0, means no year. The campaign stays allowed through the
		// whole of finAno.
		if (c.getFinAno() >= 2000 && now.get(Calendar.YEAR) > c.getFinAno()) {
			return false;
		}
		// For repSesion, repUsuario, repDia and distancia, a value of 0 or less means no limit.
		if (c.getRepSesion() > 0) {
			synchronized (showsInSession) {
				Integer shows = showsInSession.get(id);
				if (shows != null && shows >= c.getRepSesion()) {
					return false;
				}
			}
		}
		if (c.getRepUsuario() > 0 || c.getRepDia() > 0) {
			int total = 0;
			int today = 0;
			// One count per consumer event, since the query compares with a single value.
			for (String consumer : c.getConsumers().split(",")) {
				if (consumer.length() > 0) {
					total += dbManager.getNumVisualizacionesCampana(id, consumer);
					today += dbManager.getNumVisualizacionesHoy(id, consumer);
				}
			}
			if (c.getRepUsuario() > 0 && total >= c.getRepUsuario()) {
				// Hiding is stored in the database, so the campaign stays out of later passes.
				dbManager.hideCampaign(id);
				return false;
			}
			if (c.getRepDia() > 0 && today >= c.getRepDia()) {
				return false;
			}
		}
		// Any other connectionType, such as 0, allows any connection.
		if ((c.getConnectionType() == 1 && C2WSDK.CONNECTION_MODE != ConnectivityManager.TYPE_WIFI)
				|| (c.getConnectionType() == 2 && C2WSDK.CONNECTION_MODE != ConnectivityManager.TYPE_MOBILE)) {
			return false;
		}
		return isNear(c);
	}

	private static boolean isFlagOn(String flags, int index) {
		// Null flags and indexes out of range allow. Within range, only '1' allows.
		return flags == null || index < 0 || index >= flags.length() || flags.charAt(index) == '1';
	}

	private boolean isNear(Campana c) {
		Double lat = c.getLatitud();
		Double lon = c.getLongitud();
		// A position of (0, 0) counts as no position.
		if (c.getDistancia() <= 0 || lat == null || lon == null || (lat == 0 && lon == 0)) {
			return true;
		}
		Location here = null;
		try {
			LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
			// The newest last known fix among enabled providers is used; no fresh fix is
			// requested.
			for (String provider : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (here == null || l.getTime() > here.getTime())) {
					here = l;
				}
			}
		} catch (Exception e) {
			// no location permission or service
		}
		// An unknown device location allows the campaign.
		if (here == null) {
			return true;
		}
		float[] result = new float[1];
		Location.distanceBetween(here.getLatitude(), here.getLongitude(), lat, lon, result);
		// distanceBetween gives meters and distancia is in km, so distancia 5 allows up to 5000 m.
		return result[0] <= c.getDistancia() * 1000f;
	}

	/**
	 * Applies the server reply to an event, with the rules of CampanaImpacts: a credit is stored
	 * (FULL only on a landing match; MARKET_DOWNLOAD removes the campaign instead), a refreshed
	 * campaign is stored, -3 removes the campaign, and the app is asked for the next ad when the
	 * campaign changed or a consumer event was refused. Any result other than 0 is left alone.
	 */
	public static void checkResponseEvent(int result, JSONObject json, Campana c, Campana.EVENT e, String extra) {
		if (result != 0 || json == null || !json.has("respObj") || c == null || e == null) {
			return;
		}
		try {
			JSONObject subResponse = json.getJSONObject("respObj");
			if (!subResponse.has("code")) {
				return;
			}
			DBManager dbManager = DBManager.getInstance(C2WSDK.getApp());
			int intResult = subResponse.getInt("code");
			int campaignId = c.getIdCampana();
			// A refusal of a consumer event is stored like a credit, with the negative code as its
			// value.
			boolean refused = (intResult == -1 || intResult == -2) && c.isConsumer(e);
			boolean needNextCampaigns = false;

			if (intResult > 0 || refused) {
				// A market download removes the campaign instead of storing a credit.
				if (e.equals(Campana.EVENT.MARKET_DOWNLOAD)) {
					if (subResponse.has("retribution")) {
						C2WSDK.sbAppInstalled(subResponse.getString("retribution"));
					}
					dbManager.removeCampana(campaignId);
				} else if (!e.equals(Campana.EVENT.FULL) || matchesLanding(c, extra)) {
					// The event is stored by its ordinal, so the order of Campana.EVENT must not
					// change.
					dbManager.insertSaldo(campaignId, Integer.toString(e.ordinal()), intResult);
					needNextCampaigns = refused;
				}
			}

			// A refreshed campaign is taken only with codes 1 and -1.
			if ((intResult == 1 || intResult == -1) && subResponse.has("campToRefresh")) {
				Campana newCampaign = MapperManager.mapCampana(C2WSDK.getApp(), subResponse.getJSONObject("campToRefresh"));
				if (newCampaign != null) {
					ArrayList<Campana> campanas = new ArrayList<Campana>();
					campanas.add(newCampaign);
					dbManager.gestionarCampanas(campanas, C2WSDK.CONNECTION_MODE == ConnectivityManager.TYPE_WIFI);
					needNextCampaigns = true;
				}
			} else if (intResult == -3) {
				dbManager.removeCampana(campaignId);
				needNextCampaigns = true;
			}

			if (needNextCampaigns) {
				// The app is asked once, after every change has been stored.
				C2WSDK.sbNextAd();
			}
		} catch (Exception ex) {
			// Changes already stored before a JSON error are kept.
			C2WLog.e(TAG, "checkResponseEvent: " + ex.getMessage());
		}
	}

	/**
	 * "contains:" landings match as a substring, the others exactly.
	 */
	private static boolean matchesLanding(Campana c, String extra) {
		if (extra == null) {
			return false;
		}
		for (String land : c.getLandings()) {
			// indexOf finds the colon of "contains:", so everything after it, later colons
			// included, is the substring. "contains:/ok" matches any extra that holds "/ok".
			if (land.startsWith("contains:") ? extra.contains(land.substring(land.indexOf(":") + 1)) : land.equals(extra)) {
				return true;
			}
		}
		return false;
	}

	protected void sendEvent(Campana c, Campana.EVENT event) {
		Bundle b = new Bundle();
		b.putInt("campaign", c.getIdCampana());
		// The event is sent by its ordinal, the same encoding used for the stored credits.
		b.putInt("campaignEvent", event.ordinal());
		new CampanaImpacts().execute(b);
	}

	protected void runOnUi(Runnable r) {
		if (activity != null) {
			activity.runOnUiThread(r);
		} else {
			// Without an activity, posting through the view still runs the task on the UI thread.
			post(r);
		}
	}

	protected static boolean isVisible(View v) {
		return v != null && v.getVisibility() == View.VISIBLE;
	}

	/**
	 * Sends links of the ad pages to WebParserManager; mailto: and tel: stay with ChadWebClient.
	 * A plain web link is reported as FULL and then loaded by the web view itself.
	 */
	private class ComponentWebClient extends ChadWebClient {

		public ComponentWebClient(Activity activity) {
			super(activity);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The activity is read again for each link because the client was built when it might
			// still have been null.
			this.activity = CysaVikComponentBase.this.activity;
			if (url == null || url.startsWith("mailto:") || url.startsWith("tel:") || campana == null) {
				return super.shouldOverrideUrlLoading(view, url);
			}
			WebParserManager parser = new WebParserManager();
			parser.init(activity, CysaVikComponentBase.this, campana, url, view, this);
			try {
				return parser.apply();
			} catch (Exception e) {
				C2WLog.e(TAG, "shouldOverrideUrlLoading: " + e.getMessage());
				// If parsing fails, false lets the web view load the link itself.
				return false;
			}
		}
	}
}
