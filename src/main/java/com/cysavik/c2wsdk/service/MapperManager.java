/*
 * Builds SDK model objects from server JSON: campaign lists, SDK settings, a list of strings, and
 * nested ANe/SNe lists. Each static method reads one JSON node with org.json accessors and fills a
 * newly created list or object. mapCampanas calls mapCampana once per array element, and mapANe
 * calls mapSNe for each element's "s" array. The methods share no state beyond the log tag, and
 * errors are logged or swallowed rather than passed to the caller: campaigns are skipped one by
 * one, while the other list mappers stop at the first bad element and keep what was already
 * mapped.
 */
package com.cysavik.c2wsdk.service;

import android.content.Context;

import com.cysavik.c2wsdk.beans.ANe;
import com.cysavik.c2wsdk.beans.Campana;
import com.cysavik.c2wsdk.beans.Campana.EVENT;
import com.cysavik.c2wsdk.beans.SNe;
import com.cysavik.c2wsdk.beans.SdkConfig;
import com.cysavik.c2wsdk.utils.AppUtils;
import com.cysavik.c2wsdk.utils.C2WLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapperManager {

	private static final String TAG = "CysaVik";
	
	/**
	 * A null array gives an empty list. An element that is not a JSONObject fails the cast, is
	 * logged and skipped, and the rest of the array is still processed.
	 */
	public static ArrayList<Campana> mapCampanas(Context context, JSONArray campanas) throws JSONException  {
		ArrayList<Campana> cList = new ArrayList<Campana>();

		// Procesamos la lista de campañas
		if (campanas != null) {
			Campana campana;
			for (int i = 0; i < campanas.length(); i++) {
				try {
					// mapCampana swallows its own JSONException, so a malformed campaign is still
					// added, partly filled; any other failure skips only that campaign.
					campana = MapperManager.mapCampana(context,(JSONObject) campanas.get(i));
					cList.add(campana);
				} catch(Exception ex) {
					C2WLog.e(TAG, "mapCampanas: " + ex.getMessage());
				}
			}
		}
		
		return cList;
	}

	/**
	 * Mapea un JSONObject a la entidad campaña correspondiente.
	 * 
	 * @param json
	 *            Fuente de datos para mapear a la campaña.
	 */
	public static Campana mapCampana(Context context, JSONObject json) {

		Campana campana = null;
		// Required keys are read with getInt/getString, which throw JSONException when a key is
		// absent. The outer catch then returns the campaign with only the fields set before that
		// point, so the order of the setters decides what survives. For example, a missing
		// "version" keeps tipo, nombre, banner, video and web but leaves repUsuario and every
		// later field unset.
		try {
			campana = new Campana();
			campana.setIdCampana(json.getInt("idCampana"));
			campana.setTipo(json.getInt("tipo"));
			campana.setNombre(json.getString("nombre"));
			// "bannerH" takes precedence over "banner", and the MD5 is read only from the key that
			// belongs to the chosen banner, "bannerHMd5" or "bannerMd5".
			if(json.has("bannerH")){
				campana.setBanner(json.getString("bannerH"));
				if(json.has("bannerHMd5"))
					campana.setBannerMD5(json.getString("bannerHMd5"));
			}
			else if(json.has("banner")) {
				campana.setBanner(json.getString("banner"));
				if(json.has("bannerMd5"))
					campana.setBannerMD5(json.getString("bannerMd5"));
			}
			if(json.has("videoH")){
				String video = json.getString("videoH");
				// The literal value "noCampana" clears the video, and in that case neither MD5 is
				// stored.
				if (video.equals("noCampana")) {
					campana.setVideo(null);
				} else {
					String video43 = null;
					String video169 = null;
					if (json.has("video43Md5"))
						video43 = json.getString("video43Md5");
					if (json.has("video169Md5"))
						video169 = json.getString("video169Md5");
					campana.setVideo(video);
					campana.setVideo169MD5(video169);
					campana.setVideo43MD5(video43);
				}
			}           
			if(json.has("zipMd5"))
				campana.setZipMD5(json.getString("zipMd5"));

			if(json.has("webH")) {
				// A video type of 0 selects "webH"; any other type falls back to "web". If "webH"
				// exists but "web" does not and the type is not 0, getString throws, and mapping
				// stops before "version".
				if (AppUtils.getVideoType(context) == 0) {
					campana.setWeb(json.getString("webH"));
				} else {
					campana.setWeb(json.getString("web"));
				}
			} else if(json.has("web")){
				campana.setWeb(json.getString("web"));
			}
			campana.setVersion(json.getInt("version"));
			campana.setRepUsuario(json.getInt("repUsuario"));
			campana.setRepSesion(json.getInt("repSesion"));
			campana.setCalendario(json.getString("calendario"));
			campana.setHorario(json.getString("horario"));
			campana.setPosicion(json.getInt("posicion"));
			if(json.has("webAmpliada")) {
				String webAmpliada = json.getString("webAmpliada");
				// When "videoH" is "noCampana" and the type is not BANNER_HTML_SPOT, the expanded
				// web is cleared. Otherwise it follows the same rule as web: "webAmpliadaH" when
				// that key exists and the video type is 0, else "webAmpliada".
				if(json.has("videoH")){
					String video = json.getString("videoH");
					if(video.equals("noCampana") && !campana.getTipo().equals(Campana.TIPO.BANNER_HTML_SPOT)) {
						campana.setWebAmpliada(null);
					} else {
						if (json.has("webAmpliadaH")) {
							if (AppUtils.getVideoType(context) == 0) {
								campana.setWebAmpliada(json.getString("webAmpliadaH"));
							} else {
								campana.setWebAmpliada(webAmpliada);
							}
						} else {
							campana.setWebAmpliada(webAmpliada);
						}
					}
				} else{
					if (json.has("webAmpliadaH")) {
						if (AppUtils.getVideoType(context) == 0) {
							campana.setWebAmpliada(json.getString("webAmpliadaH"));
						} else {
							campana.setWebAmpliada(webAmpliada);
						}
					} else {
						campana.setWebAmpliada(webAmpliada);
					}
				}
			}
			campana.setVisible(json.getInt("visible"));
			// Coordinates arrive as strings. A value that Double.parseDouble rejects throws
			// NumberFormatException, which the JSONException catch does not handle, so it leaves
			// mapCampana and mapCampanas skips that campaign.
			campana.setLatitud(Double.parseDouble(json.getString("latitud")));
			campana.setLongitud(Double.parseDouble(json.getString("longitud")));
			campana.setDistancia(json.getInt("distancia"));
			campana.setFinAno(json.getInt("finAno"));
			campana.setRepDia(json.getInt("repDia"));
			// Paso de segundos a Milis los delay!
			campana.setFirstDelay((int)(json.optDouble("firstDelay") * 1000));
			campana.setLastDelay((int)(json.optDouble("lastDelay") * 1000));

			// The optional fields webClick and connectionType default to 0, and cpdCode defaults
			// to null, when their keys are absent.
			if (json.has("webClick")) {
				campana.setWebClick(json.optInt("webClick"));
			} else {
				campana.setWebClick(0);
			}

			if (json.has("cpdCode")) {
				campana.setCpdCode(json.optString("cpdCode"));
			} else {
				campana.setCpdCode(null);
			}

			if (json.has("connectionType")) {
				campana.setConnectionType(json.optInt("connectionType"));
			} else {
				campana.setConnectionType(0);
			}

			
			// Agregamos los consumers de la campaña en una colección
			try {
				// A missing "consumers" array leaves the set empty. A non-integer element ends the
				// loop at that point and keeps the values already added; the same applies to
				// "alerts" below.
				JSONArray consumers = json.getJSONArray("consumers");
				for (int j = 0; j < consumers.length(); j++) {
					int consumer = consumers.getInt(j);
					campana.putConsumer(consumer);
				}
			} catch (JSONException e) {
			}

			// Agregamos los alerts de la campaña
			try {
				JSONArray alerts = json.getJSONArray("alerts");
				for (int j = 0; j < alerts.length(); j++) {
					int alert = alerts.getInt(j);
					campana.putAlert(alert);
				}
			} catch (JSONException e) {
			}

			// Each tracker sits in its own try, so a missing key leaves only that event without a
			// URL and does not stop the later trackers or fields.
			try {
				campana.putTracker(EVENT.BANNER_IMPACT, json.getString("trackerBannerImpact"));
			} catch (JSONException e) {
			}

			try {
				campana.putTracker(EVENT.SPOT_IMPACT, json.getString("trackerSpotImpact"));
			} catch (JSONException e) {
			}

			try {
				campana.putTracker(EVENT.BANNER_IMPRESSION, json.getString("trackerBannerImpression"));
			} catch (JSONException e) {
			}

			try {
				campana.putTracker(EVENT.SPOT_IMPRESSION, json.getString("trackerSpotImpression"));
			} catch (JSONException e) {
			}

			try {
				campana.putTracker(EVENT.FULL, json.getString("trackerFull"));
			} catch (JSONException e) {
			}
			
			try {
				campana.putTracker(EVENT.CALL, json.getString("trackerCall"));
			} catch (JSONException e) {
			}

			try {
				campana.putTracker(EVENT.MARKET_OPEN, json.getString("trackerMarketOpen"));
			} catch (JSONException e) {
			}

			try {
				campana.putTracker(EVENT.MARKET_DOWNLOAD, json.getString("trackerMarketDownload"));
			} catch (JSONException e) {
			}

			try {
				campana.putTracker(EVENT.MAIL, json.getString("trackerMail"));
			} catch (JSONException e) {
			}

			try {
				campana.putTracker(EVENT.CALL_PRE, json.getString("trackerPreCall"));
			} catch (JSONException e) {
			}

			// "normal" and "landings" are both required: if either is missing, the outer catch
			// ends mapping and the landings list stays empty.
			campana.setNormal(json.getInt("normal"));


			//Control de Landings
			JSONArray landings = json.getJSONArray("landings");
			for (int j = 0; j < landings.length(); j++) {
				// Each landing is caught on its own, so one unreadable entry is logged with the
				// whole array and the next entries are still added.
				try {
					String land = landings.getString(j);
					campana.addLandings(land);
				} catch (Exception e) {
					C2WLog.e(TAG, "Error de landings " + landings.toString());
				}
			}

		} catch (JSONException e) {
		}

		return campana;
	}

	/**
	 * Mapea un JSONObject a la lista de configuraciones de SDK.
	 * 
	 * @param json
	 *            Fuente de datos para mapear.
	 */
	public static ArrayList<SdkConfig> mapSdks(JSONObject json) {

		ArrayList<SdkConfig> sdks = new ArrayList<>();
		// The single try covers the whole loop. A missing required key (idSdk, name, active,
		// activeChat, onlyBanners, isAdult) in any element drops that SDK and all later ones, but
		// keeps the earlier ones. A null json or a missing "c2wSdks" gives an empty list.
		try {
			if(json != null) {
				JSONArray jsonSdks = json.optJSONArray("c2wSdks");
				if (jsonSdks != null) {
					for (int i=0; i<jsonSdks.length(); i++){
						SdkConfig sdk = new SdkConfig();
						sdk.setIdSdk(((JSONObject) jsonSdks.get(i)).getInt("idSdk"));
						sdk.setName(((JSONObject) jsonSdks.get(i)).getString("name"));
						sdk.setActive(((JSONObject) jsonSdks.get(i)).getInt("active"));
						sdk.setActiveChat(((JSONObject) jsonSdks.get(i)).getInt("activeChat"));
						sdk.setOnlyBanners(((JSONObject) jsonSdks.get(i)).getInt("onlyBanners"));
						int isAdult = ((JSONObject) jsonSdks.get(i)).getInt("isAdult");
						// Only the value 1 means adult; any other integer gives false.
						sdk.setAdult(isAdult == 1);
						if (((JSONObject) jsonSdks.get(i)).has("cpi")) {
							sdk.setCpi(((JSONObject) jsonSdks.get(i)).getDouble("cpi"));
						}


						if (((JSONObject) jsonSdks.get(i)).has("currency")) {
							String currency = ((JSONObject) jsonSdks.get(i)).getString("currency");
							// EUR, USD, GBP and UYU are replaced by their display symbols; any
							// other code is stored unchanged, for example "MXN" stays "MXN".
							if ("EUR".equals(currency)) {
								currency = "€";
							}	else if ("USD".equals(currency)) {
								currency = "$";
							}	else if ("GBP".equals(currency)) {
								currency = "£";
							}	else if ("UYU".equals(currency)) {
								currency = "$U";
							}

							sdk.setCurrency(currency);
						}
						// isNe is optional and defaults to 0. isNECtr is read only when isNe is
						// exactly 1, so it is ignored for other SDKs even if it is present.
						int isNe = ((JSONObject) jsonSdks.get(i)).optInt("isNe", 0);
						sdk.setNe(isNe == 1);

						if(sdk.isNe() && ((JSONObject) jsonSdks.get(i)).has("isNECtr")) {
							sdk.setIsNECtr(((JSONObject) jsonSdks.get(i)).optInt("isNECtr", 0));
						}

						if (((JSONObject) jsonSdks.get(i)).has("screenIds")) {
							String scr = ((JSONObject) jsonSdks.get(i)).getString("screenIds");
							sdk.setScreenIds(scr);
						}

						if (((JSONObject) jsonSdks.get(i)).has("bannerIds")) {
							String bannerIds = ((JSONObject) jsonSdks.get(i)).getString("bannerIds");
							sdk.setBannerIds(bannerIds);
						}

						if (((JSONObject) jsonSdks.get(i)).has("interstitialIds")) {
							String interstitialsIds = ((JSONObject) jsonSdks.get(i)).getString("interstitialIds");
							sdk.setInterstitialIds(interstitialsIds);
						}

						if (((JSONObject) jsonSdks.get(i)).has("partnerId")) {
							String partnerId = ((JSONObject) jsonSdks.get(i)).getString("partnerId");
							sdk.setPartnerId(partnerId);
						}


						// Agregar los parámetros de configuración en un JSON

						if (((JSONObject) jsonSdks.get(i)).has("jsonConfig")) {
							String jsonConfig = ((JSONObject) jsonSdks.get(i)).getString("jsonConfig");
							sdk.setJsonConfig(jsonConfig);
						}

						sdks.add(sdk);
					}
				}
			}
		} catch (JSONException e) {
			C2WLog.e(TAG, "mapSdks: " + e.getMessage());
		}

		return sdks;
	}

	/**
	 * Mapea un JSONObject a la lista de aplicaciones de "cpdbl".
	 *
	 * @param json
	 *            Fuente de datos para mapear.
	 */
	public static ArrayList<String> mapCpdBl(JSONObject json) {

		// A null json or a missing "cpdbl" array gives an empty list; a JSONException ends the
		// loop and keeps the strings read so far.
		ArrayList<String> bl = new ArrayList<>();
		try {
			if(json != null) {
				JSONArray jsonSdks = json.optJSONArray("cpdbl");
				if (jsonSdks != null) {
					for (int i=0; i<jsonSdks.length(); i++){
						// The element is cast directly to String. A non-string element throws
						// ClassCastException, which this catch does not handle, so it reaches the
						// caller.
						String appB = (String) jsonSdks.get(i);
						bl.add(appB);
					}
				}
			}
		} catch (JSONException e) {
			C2WLog.e(TAG, "mapCpdBl: " + e.getMessage());
		}

		return bl;
	}


	/**
	 * Mapea un JSONObject.
	 *
	 * @param json
	 *            Fuente de datos para mapear.
	 */
	public static ArrayList<ANe> mapANe(JSONObject json) {
		ArrayList<ANe> acc = new ArrayList<>();
		// Catching Exception means any bad element, such as one that is not an object, ends the
		// loop and keeps the entries mapped before it. Every key in an entry is optional.
		try {
			if(json != null) {
				JSONArray jsonAcc = json.optJSONArray("neC2WANe");
				if (jsonAcc != null) {
					for (int i=0; i<jsonAcc.length(); i++){
						ANe ane = new ANe();
						if(((JSONObject) jsonAcc.get(i)).has("c"))
							ane.setC(((JSONObject) jsonAcc.get(i)).getInt("c"));

						if(((JSONObject) jsonAcc.get(i)).has("r"))
							ane.setR(((JSONObject) jsonAcc.get(i)).getInt("r"));

						// mapSNe handles its own errors, so a faulty element inside "s" shortens
						// that inner list instead of aborting the outer loop.
						if(((JSONObject) jsonAcc.get(i)).has("s"))
							ane.setS(MapperManager.mapSNe(((JSONObject) jsonAcc.get(i)).getJSONArray("s")));

						if(((JSONObject) jsonAcc.get(i)).has("rf"))
							ane.setRf(((JSONObject) jsonAcc.get(i)).getString("rf"));

						acc.add(ane);
					}
				}
			}
		} catch (Exception ex) {
			C2WLog.e(TAG, "mapANe: " + ex.getMessage());
		}

		return acc;
	}

	/**
	 * Mapea un JSONArray.
	 *
	 * @param jsonSec
	 *            Fuente de datos para mapear.
	 */
	public static ArrayList<SNe> mapSNe(JSONArray jsonSec) {
		ArrayList<SNe> sec = new ArrayList<>();
		// All four keys are optional. Any exception ends the loop and returns the entries already
		// built; a null array gives an empty list.
		try {
			if (jsonSec != null) {
				for (int i=0; i<jsonSec.length(); i++){
					SNe sne = new SNe();

					if(((JSONObject) jsonSec.get(i)).has("e"))
						sne.setE(((JSONObject) jsonSec.get(i)).getInt("e"));

					if(((JSONObject) jsonSec.get(i)).has("c"))
						sne.setC(((JSONObject) jsonSec.get(i)).getInt("c"));

					// "d" is read as a double and narrowed to float, so very precise values lose
					// digits, and values beyond the float range become infinity.
					if(((JSONObject) jsonSec.get(i)).has("d"))
						sne.setD((float)((JSONObject) jsonSec.get(i)).getDouble("d"));

					if(((JSONObject) jsonSec.get(i)).has("t"))
						sne.setT(((JSONObject) jsonSec.get(i)).getString("t"));

					sec.add(sne);
				}
			}
		} catch (Exception ex) {
			C2WLog.e(TAG, "mapSecuenciaNe: " + ex.getMessage());
		}

		return sec;
	}
}
