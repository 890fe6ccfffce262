package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the ad SDK maker's campaign server (which cannot be had), run by AppServer on its
 * HTTP server under PATH; the SDK's setting "cysavik.sdk.server" is getBaseUrl(). Serves:
 * <ul>
 * <li>POST PATH/servPush/controller (and /SDKController), form field "cmd": getCampaigns (the
 * campaigns new or changed for the versions sent, those to remove, the ad networks), addNewCampaignEvent
 * (recorded; a consumer event of the campaign credits the user's day with the month's impact
 * value, a FULL one only on a landing), addSdkEvent (recorded; "4" confirms an install) and
 * getInstalledApps (the installs confirmed so far);</li>
 * <li>GET PATH/campanas/&lt;name&gt;: the campaigns' media files.</li>
 * </ul>
 * State is kept in memory under the AppServer's lock.
 */
public class CampaignServer implements HttpHandler {

	public static final String PATH = "/adsdk";

	/** Names of the SDK's event codes (Campana.EVENT ordinals). */
	static final List<String> EVENTS = Arrays.asList("BANNER_IMPACT", "SPOT_IMPACT", "BANNER_IMPRESSION", "SPOT_IMPRESSION", "FULL",
			"CALL", "MARKET_OPEN", "MARKET_DOWNLOAD", "MAIL", "CALL_PRE", "SALE", "REDIRECT", "OTHER_APP", "ALREADY_INSTALLED");

	private final AppServer app;
	private boolean reachable = true;
	private int nextId = 1;
	private long nextEntry = 1;
	final Map<Integer, Map<String, Object>> campaigns = new LinkedHashMap<Integer, Map<String, Object>>();
	final Map<String, byte[]> media = new HashMap<String, byte[]>();
	final List<Map<String, Object>> sdks = new ArrayList<Map<String, Object>>();
	/** Campaign events as "EVENT campaignId" and ad-network events as "sdk idSdk code", in order. */
	final List<String> events = new ArrayList<String>();
	/** Installs confirmed per user: {ac, sdk, insDate}. */
	final Map<Integer, List<Object>> installs = new HashMap<Integer, List<Object>>();
	int campaignRequests, installedAppsRequests;

	CampaignServer(AppServer app) {
		this.app = app;
	}

	/** Base URL for the SDK's "cysavik.sdk.server" setting. */
	public String getBaseUrl() {
		return app.getBaseUrl() + PATH;
	}

	/* ---------- API for tests ---------- */

	/**
	 * Adds a campaign of that type (Campana.TIPO ordinal) shown at any time and place, whose
	 * banner and spot impacts are its consumer events, and returns its fields to complete (banner,
	 * videoH, webAmpliada, landings, firstDelay...); a change is served once "version" is raised.
	 */
	public Map<String, Object> addCampaign(int tipo, String nombre) {
		synchronized (app) {
			Map<String, Object> c = Http.obj("idCampana", Integer.valueOf(nextId), "tipo", Integer.valueOf(tipo), "nombre", nombre,
					"version", Integer.valueOf(1), "repUsuario", Integer.valueOf(0), "repSesion", Integer.valueOf(0), "calendario", "",
					"horario", "", "posicion", Integer.valueOf(nextId), "visible", Integer.valueOf(1), "latitud", "0", "longitud", "0",
					"distancia", Integer.valueOf(0), "finAno", Integer.valueOf(0), "repDia", Integer.valueOf(0), "normal", Integer.valueOf(1),
					"consumers", Arrays.asList(Integer.valueOf(0), Integer.valueOf(1)), "landings", new ArrayList<Object>());
			campaigns.put(Integer.valueOf(nextId++), c);
			return c;
		}
	}

	/** Ends a campaign: its later events are answered -3 and devices are told to drop it. */
	public void removeCampaign(int id) {
		synchronized (app) {
			campaigns.remove(Integer.valueOf(id));
		}
	}

	/** Stores a media file served at PATH/campanas/name. */
	public void putMedia(String name, byte[] data) {
		synchronized (app) {
			media.put(name, data);
		}
	}

	/** Adds an active ad network (the SDK's idSdk) for the screens listed ("0,3"). */
	public void addSdk(int idSdk, String name, String screenIds) {
		synchronized (app) {
			sdks.add(Http.obj("idSdk", Integer.valueOf(idSdk), "name", name, "active", Integer.valueOf(1), "activeChat", Integer.valueOf(1),
					"onlyBanners", Integer.valueOf(1), "isAdult", Integer.valueOf(0), "screenIds", screenIds));
		}
	}

	/** While false, requests are dropped unanswered, as when the device has no connection. */
	public void setReachable(boolean value) {
		synchronized (app) {
			reachable = value;
		}
	}

	public List<String> getEvents() {
		synchronized (app) {
			return new ArrayList<String>(events);
		}
	}

	public int getCampaignRequests() {
		synchronized (app) {
			return campaignRequests;
		}
	}

	public int getInstalledAppsRequests() {
		synchronized (app) {
			return installedAppsRequests;
		}
	}

	/* ---------- HTTP ---------- */

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath().substring(PATH.length());
			byte[] data = null;
			String type = "application/json; charset=UTF-8";
			synchronized (app) {
				if (!reachable) {
					return;
				}
				if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/campanas/")) {
					data = media.get(path.substring("/campanas/".length()));
					type = "application/octet-stream";
				}
			}
			if ("POST".equals(exchange.getRequestMethod())
					&& ("/servPush/controller".equals(path) || "/servPush/SDKController".equals(path))) {
				Http.Params params = new Http.Params();
				byte[] body = Http.readAll(exchange.getRequestBody(), AppServer.MAX_UPLOAD);
				Http.parse(body == null ? null : new String(body, StandardCharsets.UTF_8), true, params);
				synchronized (app) {
					data = run(params).getBytes(StandardCharsets.UTF_8);
				}
			}
			if (data == null) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
			OutputStream out = exchange.getResponseBody();
			out.write(data);
			out.close();
		} finally {
			exchange.close();
		}
	}

	private String run(Http.Params p) {
		User u = app.users.get(Integer.valueOf(toInt(p.get("userId"))));
		String phone = String.valueOf(p.base64("userPhone")).replaceAll("[^0-9]", "");
		if (u == null || !u.validated || u.banned || !u.phone.equals(phone) || !u.sequentialId.equals(p.base64("sequentialId"))) {
			return Http.json(Http.obj("code", Integer.valueOf(-1)));
		}
		String cmd = String.valueOf(p.get("cmd"));
		Object respObj;
		if ("getCampaigns".equals(cmd)) {
			respObj = campaigns(String.valueOf(p.get("campaignVersions")));
		} else if ("addNewCampaignEvent".equals(cmd)) {
			respObj = campaignEvent(u, toInt(p.get("campaignId")), toInt(p.get("eventCode")), p.base64("extraData"));
		} else if ("addSdkEvent".equals(cmd)) {
			events.add("sdk " + p.get("sdkId") + " " + p.get("eventCode"));
			if ("4".equals(p.get("eventCode")) && p.get("extraInfo") != null) {
				if (!installs.containsKey(Integer.valueOf(u.id))) installs.put(Integer.valueOf(u.id), new ArrayList<Object>());
				installs.get(Integer.valueOf(u.id)).add(Http.obj("ac", p.get("extraInfo"), "sdk", p.get("sdkId"), "insDate", LocalDate.now().toString()));
			}
			respObj = "";
		} else if ("getInstalledApps".equals(cmd)) {
			installedAppsRequests++;
			respObj = installs.containsKey(Integer.valueOf(u.id)) ? installs.get(Integer.valueOf(u.id)) : new ArrayList<Object>();
		} else {
			return Http.json(Http.obj("code", Integer.valueOf(-99)));
		}
		return Http.json(Http.obj("code", Integer.valueOf(0), "respObj", respObj));
	}

	/** The campaigns the device lacks at their version ("id-version,..."), the ones to drop, and the networks. */
	private Map<String, Object> campaigns(String versions) {
		campaignRequests++;
		List<Object> active = new ArrayList<Object>();
		List<Object> removable = new ArrayList<Object>();
		List<String> held = Arrays.asList(versions.split(","));
		for (String held1 : held) {
			int id = toInt(held1.split("-")[0]);
			if (id > 0 && !campaigns.containsKey(Integer.valueOf(id))) removable.add(Integer.valueOf(id));
		}
		for (Map<String, Object> c : campaigns.values()) {
			if (held.contains(c.get("idCampana") + "-" + c.get("version"))) continue;
			Map<String, Object> out = new LinkedHashMap<String, Object>(c);
			byte[] banner = media.get(String.valueOf(c.get("banner")));
			if (banner != null) out.put("bannerMd5", Http.md5(banner));
			String video = String.valueOf(c.get("videoH")).replaceAll("\\..*", "");
			if (media.containsKey(video + "_169.mp4")) out.put("video169Md5", Http.md5(media.get(video + "_169.mp4")));
			if (media.containsKey(video + "_43.mp4")) out.put("video43Md5", Http.md5(media.get(video + "_43.mp4")));
			active.add(out);
		}
		return Http.obj("removableCampaignIds", removable, "activeCampaigns", active, "c2wSdks", sdks);
	}

	/**
	 * Records the event; a consumer event earns the month's impact value (banner impact the
	 * normal one, the others the amplified one) and answers with the id of the credit entry (0
	 * when nothing is credited, -3 for an unknown campaign).
	 */
	private Map<String, Object> campaignEvent(User u, int campaignId, int eventCode, String extraData) {
		Map<String, Object> c = campaigns.get(Integer.valueOf(campaignId));
		if (c == null || eventCode < 0 || eventCode >= EVENTS.size()) {
			return Http.obj("code", Integer.valueOf(-3));
		}
		events.add(EVENTS.get(eventCode) + " " + campaignId);
		boolean consumer = ((List<?>) c.get("consumers")).contains(Integer.valueOf(eventCode));
		if (!consumer || (EVENTS.get(eventCode).equals("FULL") && !((List<?>) c.get("landings")).contains(extraData))) {
			return Http.obj("code", Integer.valueOf(0));
		}
		Map.Entry<YearMonth, double[]> values = app.impactValues.floorEntry(YearMonth.now());
		double[] value = values == null ? app.impactValues.firstEntry().getValue() : values.getValue();
		app.addDailyPayout(u.id, LocalDate.now(), eventCode == 0 ? value[0] : value[1]);
		return Http.obj("code", Long.valueOf(nextEntry++));
	}

	private static int toInt(String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}
}
