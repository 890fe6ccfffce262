/*
 * Sends the app's requests to its server and records errors and text messages. Each request method
 * fills a PostParams with a command name and fields, then hands it to consultaPostString. That
 * method posts the fields as a URL-encoded form to the server's controller path, together with the
 * current user's id, phone and sequential id and an app=1 marker. consultaPost and
 * consultaPostArray parse the reply as a JSON object or array and return null when the request or
 * parsing fails. uploadFile instead builds its own query string and sends the media file and
 * thumbnail as a multipart body. notificarExcepcion and notificarTexto write to the console, to
 * Mint when ChadApplication.debugBugsense is 1, and to the local log table through DBManager when
 * ChadApplication.debug is 1 or more.
 */
package com.cysavik.CysaVik.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.base.entity.Usuario;
import com.cysavik.CysaVik.constants.URLConstants;
import com.cysavik.CysaVik.service.CustomExceptionHandler;
import com.cysavik.CysaVik.service.DBManager;
import com.cysavik.c2wsdk.service.PostParams;
import com.cysavik.CysaVik.utils.C2WLog;
import com.cysavik.CysaVik.utils.Installation;
import com.cysavik.CysaVik.utils.StringUtils;
import com.splunk.mint.Mint;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectorManager {

	private final static String TAG = "CysaVik";


	/**
	 * Every notificarExcepcion overload ends in the four-argument version; a missing context
	 * defaults to ChadApplication.INSTANCE, a missing tag to an empty string and a missing
	 * logInBugsense to true.
	 */
	public static String notificarExcepcion(Throwable ex) {
		return notificarExcepcion(ex, true);
	}
	public static String notificarExcepcion(Throwable ex, boolean logInBugsense) {
		return notificarExcepcion(ChadApplication.INSTANCE, ex, logInBugsense);
	}
	public static String notificarExcepcion(ChadApplication activity, Throwable ex) {
		return notificarExcepcion(activity, ex, true);
	}
	public static String notificarExcepcion(ChadApplication activity, Throwable ex, boolean logInBugsense) {
		return notificarExcepcion(activity, ex, "", logInBugsense);		
	}
	public static String notificarExcepcion(Context activity, Throwable ex, String tag) {
		return notificarExcepcion(activity, ex, tag, true);
	}
	public static String notificarExcepcion(Context activity, Throwable ex, String tag, boolean logInBugsense) {
		// se muestra el error por consola
		C2WLog.e(TAG, tag + ", " + ex.getMessage() + " --- " + ex.toString());

		// Only instances of Exception reach Mint, because logExceptionMessage takes an Exception;
		// an Error such as OutOfMemoryError is only printed and stored locally. When a user is
		// loaded, their phone is set as the Mint user identifier first.
		if(logInBugsense && ex instanceof Exception && ChadApplication.debugBugsense == 1){
			if(ChadApplication.INSTANCE.getUser_2()!=null){
				Mint.setUserIdentifier(ChadApplication.INSTANCE.getUser_2().getUserPhone());
			}
			Mint.logExceptionMessage(tag, tag + ", " + ex.getMessage() + " --- " + ex.toString(), ((Exception)ex));

		}


		// The return value is null when debug is below 1; otherwise it is "exec:local
		// log|testflight log|", which only records which steps ran.
		String devMessage = null;
		// se guarda el error en la tabla de log local
		if (ChadApplication.debug >= 1) {
			devMessage = "exec:";
			
			// se extrae el error del resultado
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			String trace = sw.toString();
			
			// The line number comes from the top frame of the trace, where the throwable was
			// created, and is stored ahead of the full trace, e.g. a tag "X" gives an entry
			// starting "X(line:42) " followed by the printed stack trace.
			String lineNumber = ex.getStackTrace()[0].getLineNumber() + "";
			
			DBManager dbManager = DBManager.getInstance();
			
			dbManager.insertLogMessage(tag + "(line:" + lineNumber + ") " + trace);
			devMessage+="local log|";

			devMessage+="testflight log|";

		}

		return devMessage;
	}

	/**
	 * se guarda el log de texto en la tabla de log local
	 * @param mensaje
	 */
	public static void notificarTexto(String mensaje) {
		notificarTexto(ChadApplication.INSTANCE, mensaje, true);
	}
	public static void notificarTexto(Context activity, String mensaje) {
		notificarTexto(activity, mensaje, true);
	}
	/**
	 * The console line is always written. Mint gets an event only when logInBugsense is true and
	 * debugBugsense is 1. The local table gets the text with a "TXT: " prefix when debug is at
	 * least 1, which sets text entries apart from exception entries.
	 */
	public static void notificarTexto(Context activity, String mensaje, boolean logInBugsense) {
		// se muestra el mensaje por consola
		C2WLog.e(TAG, mensaje);

		if(logInBugsense && ChadApplication.debugBugsense == 1){
			Mint.logEvent(mensaje);
		}

		if (ChadApplication.debug >= 1) {
			DBManager dbManager = DBManager.getInstance();

			dbManager.insertLogMessage("TXT: " + mensaje);
		}
	}

	/**
	 * A null body or one that is not a JSON object makes the constructor throw; that is logged and
	 * becomes a null return, so every caller must handle null.
	 */
	private static JSONObject consultaPost(ChadApplication app, PostParams params){
		JSONObject json = null;

		try {
			String respStr = consultaPostString(app, params);

			json = new JSONObject(respStr);
		} catch (Exception ex) {
			Log.e(TAG + ConnectorManager.class.toString(), "Error: " + ex.getMessage());
		}

		return json;
	}
	
	/**
	 * Works like consultaPost, so a body holding a JSON object instead of an array also gives
	 * null.
	 */
	private static JSONArray consultaPostArray(ChadApplication app, PostParams params){
		JSONArray json = null;
		
		try {
			String respStr = consultaPostString(app, params);

			json = new JSONArray(respStr);
		} catch (Exception ex) {
			Log.e(TAG + ConnectorManager.class.toString(), "Error: " + ex.getMessage());
		}
		
		return json;
	}
	
	
	/**
	 * Returns the raw response body, or null when no response was obtained or an OutOfMemoryError
	 * was caught.
	 */
	private static String consultaPostString(ChadApplication app, PostParams params){
		String result = null;
		
        try{
        	// Installs a process-wide default handler for uncaught exceptions on every call,
        	// replacing whatever handler was set before.
        	Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(ConnectorManager.class.getName()));
        	
			HttpParams httpParameters = new BasicHttpParams();

			// Both the connect timeout and the read timeout are 60 000 ms, so one call can block
			// its thread for up to a minute in each phase; on Android this blocking call must not
			// run on the main thread.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 60*1000);
		    HttpConnectionParams.setSoTimeout(httpParameters, 60*1000);
		    
		    HttpClient httpClient = new DefaultHttpClient(httpParameters);
		    
            // All form requests go to the same controller path; the command held in PostParams
            // selects the server action.
            HttpPost httpPost = new HttpPost(URLConstants.URL_APP_SERVER + "/controller");
            
            
            httpPost.setHeader("Accept-Encoding", "UTF-8");
            // The user-agent carries the version name passed through formatNullStringBase64; if
            // the package lookup fails, a fixed "2.x.x" is used instead.
            try{
	            PackageInfo pInfo = app.getBaseContext().getPackageManager().getPackageInfo(app.getBaseContext().getPackageName(), 0);
	        	String localAppName = pInfo.versionName;
	            
	            httpPost.setHeader("user-agent", "Android-" + StringUtils.formatNullStringBase64(localAppName));
            }catch(PackageManager.NameNotFoundException ne){
            	httpPost.setHeader("user-agent", "Android-" + StringUtils.formatNullStringBase64("2.x.x"));
            }
            
    		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    		
    		// User fields are added only when a user is loaded, so requests made before
    		// registration carry just the command's own parameters.
    		if(app.getUser_2() != null){
    			nameValuePairs.add(new BasicNameValuePair("userId", Integer.toString(app.getUser_2().getUserId())));
    			nameValuePairs.add(new BasicNameValuePair("userPhone", StringUtils.formatNullStringBase64(app.getUser_2().getUserPhone())));
    			nameValuePairs.add(new BasicNameValuePair("sequentialId", StringUtils.formatNullStringBase64(app.getUser_2().getSequentialId())));
    		}
    		// The marker is put into the caller's PostParams object itself, and it comes after the
    		// user fields in the final form.
    		params.put("app", "1");
    		nameValuePairs.addAll(params.getPairs());
            
            HttpResponse response = null;

            try {
		        // Execute HTTP Post Request
	            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

	            response = httpClient.execute(httpPost);

	            result = EntityUtils.toString(response.getEntity());
	            
            }catch (Exception ex) {
            	ex.printStackTrace();
				Log.e(TAG + ConnectorManager.class.toString(), "Error: " + ex.getMessage());
			}catch(Throwable e){
				if (response != null) throw e;
			}finally{
				// Whenever execute never returned, the result is forced to null, so a failure
				// before or during the request cannot leave a partial value.
				if (response == null) result = null;
			}


        }catch(OutOfMemoryError e){
				Log.e(TAG + ConnectorManager.class.toString(), "consultaString OutOfMemoryError: " + e.getMessage());
		}
		return result;
	}

	/**
	 * The fields come from the *64 getters and formatNullStringBase64, while codEmb and
	 * phoneEmbajador are sent as they are. The reply is returned as parsed JSON, or null on
	 * failure.
	 */
	public static JSONObject registerUserV3(ChadApplication app, Usuario user){
		PostParams params = new PostParams("registerv3");

		params.put("pais", user.getPais64());
		params.put("os", "Android");
		params.put("identificador", user.getDeviceId64());
		params.put("phone", user.getPhone64());
		params.put("nombre", user.getNombre64());
		params.put("codEmb", user.getCodEmb());
		params.put("phoneEmbajador", user.getPhoneEmbajador());
		params.put("build", Build.VERSION.SDK_INT);
		params.put("model", StringUtils.formatNullStringBase64(Build.MANUFACTURER + "(" + Build.MODEL + ")"));
		params.put("installationID", Installation.id(app));

		String localAppName = null;
		// If the version name cannot be read, "2.1.0" is used and the exception is reported; the
		// finally block adds appVersion in both cases.
		try{
			PackageInfo pInfo = ChadApplication.INSTANCE.getPackageManager().getPackageInfo(ChadApplication.INSTANCE.getBaseContext().getPackageName(), 0);
			localAppName = pInfo.versionName;
		}catch(PackageManager.NameNotFoundException ne){
			localAppName = "2.1.0";
			ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, ne);
		}finally{
			params.put("appVersion", localAppName);
		}

		// The same capabilities value is sent by descargarConfigGeneral.
		params.put("capabilities", "acuseack");

		JSONObject buf = consultaPost(app, params);

		return buf;
	}

	public static JSONObject updateUserPersonalInfo(ChadApplication application, String fNacim, String sexo, String codPostal, String hijos){
    	PostParams params = new PostParams("updateUserPersonalInfo");

 		params.put("fNacim", fNacim);
		params.put("sexo", sexo);
		params.put("codPostal", codPostal);
		params.put("hijos", hijos);

    	JSONObject buf = consultaPost(application, params);

    	return buf;
    }

    /**
     * Sends only the command plus the user fields added by consultaPostString, and returns the raw
     * body or null.
     */
    public static String requestSMS(ChadApplication app){
    	PostParams params = new PostParams("resendValidationCode");

    	String buf = consultaPostString(app, params);

    	return buf;
    }

    /**
     * The retry runs only when an exception escapes the first call; it waits 5 seconds, builds a
     * fresh PostParams and tries once more, returning "error" if that also throws. A failed
     * request that consultaPostString handles itself comes back as null with no retry.
     */
    public static String updateToken(ChadApplication app, String alias, String token){
    	String result = "";
    	try{
    		PostParams params = new PostParams("updateToken");

			params.put("alias", alias);
			params.put("token", token);

    		result = consultaPostString(app, params);
    	}catch(Exception ex){
    		notificarExcepcion(app, ex);
    		try{
    			try{
    				Thread.sleep(5000);
    			}catch(InterruptedException e){}

                PostParams params = new PostParams("updateToken");

				params.put("alias", alias);
				params.put("token", token);

                result = consultaPostString(app, params);
            }catch(Exception ex2){
            	notificarExcepcion(app, ex2);
            	result = "error";
            }
    	}

    	return result;
    }

    public static JSONObject validateUserCode(ChadApplication app, String codeValidation){
    	PostParams params = new PostParams("validateUserCode");


        params.put("code", codeValidation);
        JSONObject buf = consultaPost(app, params);

        return buf;
    }
    
    public static JSONArray getFavoritos(ChadApplication app, String contactos){
    	PostParams params = new PostParams("getFavoritosInApp");

        params.put("contactos", contactos);

        JSONArray buf = consultaPostArray(app, params);

        return buf;
    }


    public static JSONObject getAppContacts(ChadApplication app, String contactos){
    	PostParams params = new PostParams("getAppContacts");

        params.put("contactos", contactos);

        JSONObject res = consultaPost(app, params);

        return res;
    }

    /**
     * The three ints go into PostParams as numbers, and the reply is returned as a raw string.
     */
    public static String notificarReintentos(ChadApplication app, int campana, int incidencia, int reintentosIncidencia){
    	PostParams params = new PostParams("notifyRetryDownloadError");

        params.put("campana", campana);
        params.put("incidencia", incidencia);
        params.put("reintentos", reintentosIncidencia);


        String buf = consultaPostString(app, params);

        return buf;
    }
    
    /**
     * No request is made when idUsuario equals the current user's getId() as a string, e.g. id 12
     * and "12", and null is returned; otherwise the server's raw reply is returned.
     */
    public static String validaUsuarioConectado(ChadApplication app, String idUsuario, String phone){
    	String res = null;
    	if (Integer.toString(ChadApplication.INSTANCE.getUser_2().getId()).equals(idUsuario)) {
    		res = null;
    	}else{
    		PostParams params = new PostParams("validaUsuarioConectado");

    		params.put("idUsuario", idUsuario);
    		params.put("phone", phone);

    		res = consultaPostString(app, params);
    	}
    	
    	return res;
    }
    
    /**
     * Returns true only when the reply is JSON with an integer "code" of 0; a null reply, a
     * missing code or a non-integer code all give false.
     */
    public static boolean validaUsuarioConectadoGrupo(ChadApplication app, String groupId, String recipientsIds){
    	boolean existen = false;
    	String miId = Integer.toString(ChadApplication.INSTANCE.getUser_2().getId());
    	// Only whole ids are removed, so id 5 leaves "15" or "51" intact. This only acts on the
    	// list format shown.
    	recipientsIds = recipientsIds.replaceAll("(?<=^|,)" + miId + ",", "");
    	// Worked example with miId 5: "5,15,7,5" becomes "15,7,5" after the first pattern and
    	// "15,7" after this one.
    	recipientsIds = recipientsIds.replaceAll("," + miId + "(?=,|$)", "");
    	PostParams params = new PostParams("areUsersConnected");

		params.put("groupId", StringUtils.formatNullStringBase64(groupId));
		params.put("recipients", recipientsIds);

    	JSONObject res = consultaPost(app, params);
		if (res != null) {
			try {
				if (res.getInt("code") == 0) {
					existen = true;
				}
			} catch (JSONException e) {
				
			}
		}
    	
    	return existen;
    }

    public static JSONObject deleteAttach(ChadApplication app, String fileName){
    	PostParams params = new PostParams("deleteFile");


        params.put("fileName", fileName);
        JSONObject buf = consultaPost(app, params);

        return buf;
    }

    /**
     * The operator name is "noFeature" both when no TelephonyManager is given and when it reports
     * no SIM operator name.
     */
    public static JSONObject descargarConfigGeneral(ChadApplication app, TelephonyManager teleManager, String versionName, String versionConfig){
    	PostParams params = new PostParams("getConfigGeneral");
        String operatorName = "noFeature";
        if (teleManager != null) {
        	operatorName = teleManager.getSimOperatorName();
			if(operatorName == null) {
				operatorName = "noFeature";
			}
		}

		// The locale is sent as the language code only, and the time zone as its ID string.
		params.put("locale", Locale.getDefault().getLanguage());
		params.put("os", "Android");
		params.put("operator", operatorName);
		params.put("build", Build.VERSION.SDK_INT);
		params.put("appVersion", versionName);
		params.put("versionConfig", versionConfig);
		params.put("liteVersion", 1);
		params.put("timeZone", TimeZone.getDefault().getID());
		params.put("model", StringUtils.formatNullStringBase64(Build.MANUFACTURER + "(" + Build.MODEL + ")"));
        params.put("capabilities", "acuseack");

        JSONObject buf = consultaPost(app, params);

        return buf;
    }
		
	/**
	 * Unlike most requests here, this never returns null: a failed request or parse gives an empty
	 * JSONObject.
	 */
	public static JSONObject getInitialInfo(ChadApplication app){
    	PostParams params = new PostParams("getInitialInfo");

        params.put("os", "Android");
        params.put("build", Build.VERSION.SDK_INT);

        String localAppName = null;
        try{
	        // If the version name cannot be read, "2.1.0" is used and the exception is reported;
	        // the finally block adds appVersion in both cases.
	        PackageInfo pInfo = ChadApplication.INSTANCE.getPackageManager().getPackageInfo(ChadApplication.INSTANCE.getBaseContext().getPackageName(), 0);
			localAppName = pInfo.versionName;
        }catch(PackageManager.NameNotFoundException ne){
        	localAppName = "2.1.0";
        	ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, ne);
        }finally{
        	params.put("appVersion", localAppName);
        }

        JSONObject buf = consultaPost(app, params);
        if(buf == null) buf = new JSONObject();

        return buf;
    }

	public static JSONObject getRetribucionesDiarias(ChadApplication application, String lastUpdateRetribuiciones ) {
		PostParams params = new PostParams("getDailyRetributions");
		// With a null date, "from" is left out of the request entirely.
		if (lastUpdateRetribuiciones != null) {
			params.put("from", StringUtils.formatNullStringBase64(lastUpdateRetribuiciones));
		}

		JSONObject buf = consultaPost(application, params);

        return buf;
	}
	
	public static JSONObject getCPDRetribucion(ChadApplication application){
		PostParams params = new PostParams("getCPDRetribution");
		
		JSONObject buf = consultaPost(application, params);

        return buf;
	}
	
	/**
	 * The campaign version list is sent exactly as given, and the reply is returned as parsed JSON
	 * or null.
	 */
	public static JSONObject updateCampanas (ChadApplication app, String privateListCampaigns){
    	PostParams params = new PostParams("getCampaigns");
    	params.put("campaignVersions", privateListCampaigns);
		JSONObject obj = consultaPost(app, params);		
		
		return obj;
    }
	
	public static JSONObject updatePushNotification(ChadApplication application, String type, String value, String groupCode ){
    	PostParams params = new PostParams("updatePushAlerts");

    	params.put("type", type);
    	params.put("value", value);
        // groupName is sent only for a group, encoded with formatNullStringBase64; without it only
        // type and value are sent.
        if (groupCode != null) {
        	params.put("groupName", StringUtils.formatNullStringBase64(groupCode));
        }
        JSONObject buf = consultaPost(application, params);

        return buf;
    }

	
	/**
	 * Unlike the form requests, every field here travels in the URL query string and the body is
	 * multipart. Reads body, path, thumbPath and tipo from the Bundle and returns the raw reply,
	 * or "ERROR" on failure.
	 */
	public static String uploadFile(ChadApplication app, Bundle datos){
		String nombre = datos.getString("body");
		String path = datos.getString("path");
		String thumbPath = datos.getString("thumbPath");
		String tipo = datos.getString("tipo");
		
		String params = "?cmd=uploadFile";

		boolean groupMedia = datos.getBoolean("groupMedia", false);
		if(groupMedia)params += "&groupMedia=1";


		// Flags are appended in order, so a Bundle with both groupMedia and profileAvatar yields
		// "&groupMedia=1&imageGroup=1&groupMedia=0".
		boolean groupAvatar = datos.getBoolean("groupAvatar", false);
		if(groupAvatar) {
			params +="&imageGroup=1";
			params +="&groupMedia=1";
		}

		boolean profileAvatar = datos.getBoolean("profileAvatar", false);
		if(profileAvatar){
			params +="&imageGroup=1";
			params +="&groupMedia=0";
		}

		if(app.getUser_2() != null){
			// A userId of -1 is left out, but the phone and sequential id are still appended.
			if ((app.getUser_2().getUserId() != -1)) {
				params += "&userId="+app.getUser_2().getUserId();
			}
			
			params = String.format("%s&userPhone=%s", params, StringUtils.formatNullStringBase64(app.getUser_2().getUserPhone()));
			
			params = String.format("%s&sequentialId=%s", params, StringUtils.formatNullStringBase64(app.getUser_2().getSequentialId()));
		}

		String strImage = nombre;
		// A name without a known extension gets one from tipo, e.g. "abc" with tipo "1" becomes
		// "abc.jpg" and with any other tipo "abc.mp4"; names already ending in .jpg or .mp4 are
		// unchanged.
		if(!nombre.endsWith(".jpg") && !nombre.endsWith(".mp4")){
			strImage += (tipo.equals("1")?".jpg":".mp4");
		}

		params = String.format("%s&fileName=%s", params, strImage);

		try{
			FileInputStream fisFile = new FileInputStream(path);
			// Each hash is the 16-byte MD5 written as 32 lowercase hex characters. Both values are
			// appended only after both files were read, so if either read fails, neither md5File
			// nor md5Thumb is sent and the exception is reported.
			byte[] dataFile = DigestUtils.md5(fisFile);
			char[] hexFile = Hex.encodeHex(dataFile);
			String md5File = new String(hexFile);

			fisFile.close();

			FileInputStream fisFileThumb = new FileInputStream(thumbPath);
			byte[] dataThumb = DigestUtils.md5(fisFileThumb);
			char[] hexThumb = Hex.encodeHex(dataThumb);
			String md5Thumb = new String(hexThumb);

			fisFileThumb.close();
			params = String.format("%s&md5File=%s", params, md5File);
			params = String.format("%s&md5Thumb=%s", params, md5Thumb);
		}catch(Exception ex){
			ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, ex, "Problema al calcular el md5 de los ficheros : " + path + ", y: " + thumbPath);
		}

		// For example, a server base of S gives
		// "S/controller?cmd=uploadFile&...&fileName=abc.jpg".
		String url = String.format("%s/%s%s", URLConstants.URL_APP_SERVER, "controller", params);

		HttpParams httpparams = new BasicHttpParams();

		httpparams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		httpparams.setParameter("fileName", strImage);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpparams);

		HttpPost postRequest = new HttpPost(url);

		// These are HttpClient request parameters used for client configuration, not form fields;
		// the server receives these values only through the query string.
		postRequest.getParams().setParameter("userId", app.getUser_2().getUserId());
		postRequest.getParams().setParameter("userPhone", app.getUser_2().getUserPhone());
		postRequest.getParams().setParameter("sequentialId", StringUtils.formatNullStringBase64(app.getUser_2().getSequentialId()));
		postRequest.getParams().setParameter("fileName", strImage);
		
		String respuesta;
	    try {
	    	MultipartEntityBuilder builder = MultipartEntityBuilder.create();
	    	
	    	builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
    	
	    	// Both branches add the main file under the part name "image"; the thumbnail is added
	    	// as "image.thumb" only when thumbPath is not null.
	    	if(tipo.equals("1")){
	    		FileBody data = new FileBody(new File(path));
	            builder.addPart("image", data);
	    	}else{
	    		FileBody data = new FileBody(new File(path));
	            builder.addPart("image", data);
	    	}
	    	if(thumbPath != null){
		    	FileBody dataThumb = new FileBody(new File(thumbPath));
	            builder.addPart("image.thumb", dataThumb);
	    	}
	        postRequest.setEntity(builder.build());

	        HttpResponse peticion = httpClient.execute(postRequest);

	        String responseString = EntityUtils.toString(peticion.getEntity());

	        respuesta = responseString;
	    }catch (Exception ex){
	    	C2WLog.e(TAG + ConnectorManager.class.toString(), "Error: " + ex.getMessage());
	    	respuesta = "ERROR";
	    }
		
	    return respuesta;
	}

	/**
	 * Sends the profile value and returns the raw reply, or null on failure.
	 */
	public static String updatePerfil(ChadApplication app, String perfil){
    	PostParams params = new PostParams("updatePerfil");

        params.put("perfil", perfil);

        String buf = consultaPostString(app, params);

        return buf;
    }

	public static String updateEstadoApp(ChadApplication app, String estado){
    	PostParams params = new PostParams("updateEstadoApp");

        params.put("estado", estado);

        String buf = consultaPostString(app, params);

        return buf;
    }

	public static String deleteUser(ChadApplication app){
		PostParams params = new PostParams("deleteUser");

        String buf = consultaPostString(app, params);

        return buf;
    }

	public static JSONObject getEstadosPago2(ChadApplication app){
		return getEstadosPago2(app, null);
	}
	/**
	 * Only the inner map values are used and keys are ignored, e.g. {"2020": {"1": "a", "2": "b"}}
	 * gives "a,b"; the order follows HashMap iteration, not sorted keys. With a null map, "groups"
	 * is not sent.
	 */
	public static JSONObject getEstadosPago2(ChadApplication app, HashMap<String, HashMap<String, String>> movimientos){
		PostParams params = new PostParams("getEstadosPago2");
		
		if(movimientos != null){
			String grupo = "";
			for(HashMap<String, String> ano : movimientos.values()){
				for(String mes : ano.values()) {
					grupo += (grupo.length()==0?"":",") + mes;
				}
			}
			
			params.put("groups", grupo);
		}

		JSONObject buf = consultaPost(app, params);

        return buf;
    }
	
	
	// Obtengo las preguntas y sus respectivas respuestas de un usuario
	public static JSONObject getPreguntasFundaciones(ChadApplication app){
    	PostParams params = new PostParams("getPregYFundacion");
		JSONObject buf = consultaPost(app, params);

        return buf;
    }
    
    // Actualiza las respuestas de un usuario
    public static boolean enviarRespuestas(ChadApplication app, String answerCods){
    	PostParams params = new PostParams("setSegmentacion2");

        params.put("answersCod", answerCods);

        String buf = consultaPostString(app, params);

        boolean ok = true;

        try{
            ok = buf.toLowerCase().contains("ok");
        }catch(Exception ex){
        	return false;
        }

        return ok;
    }


    public static JSONObject paymentRequest(ChadApplication app, String saldo, String cuenta, String paypal, String grupo, int optionSelected, int foundationId){
        // Null or empty account and PayPal values are replaced with "No informado", so both fields
        // are always sent.
        if (cuenta == null || cuenta.equals("")) cuenta = "No informado";
        if (paypal == null || paypal.equals("")) paypal = "No informado";

    	PostParams params = new PostParams("paymentRequest");

        params.put("cuenta", cuenta);
        params.put("paypal", paypal);
        params.put("saldo", saldo);
        params.put("grupo", grupo);
        // The ints are sent as decimal strings, and the method never returns null: a failed
        // request gives an empty JSONObject.
        params.put("optionSelected", String.valueOf(optionSelected));
        params.put("idFoundation", String.valueOf(foundationId));

        JSONObject buf = consultaPost(app, params);

        if(buf == null) buf = new JSONObject();

        return buf;
    }

    public static JSONObject resendFile(ChadApplication app, String fileName, String groupMedia, String md5, String md5Thumb){
    	PostParams params = new PostParams("resendFile");

    	params.put("fileName", fileName);
    	params.put("groupMedia", groupMedia);
    	params.put("md5", md5);
		params.put("md5Thumb", md5Thumb);
    	JSONObject buf = consultaPost(app, params);


        return buf;
    }

    /**
     * Sends the same installation id that registerUserV3 sends, so the server can link the
     * referrer to that registration.
     */
    public static JSONObject setInstallReferrer(ChadApplication app, String referrer){
    	PostParams params = new PostParams("installReferred");

    	params.put("installationID", Installation.id(app));
    	params.put("referrer", StringUtils.formatNullStringBase64(referrer));

		JSONObject buf = consultaPost(app, params);

		return buf;
    }

    /**
     *
     * @param app
     * @param country
     * @param phone
     * @return null if country or phone is empty or null; empty json if network fails; json with result
     */
    public static JSONObject validatePhone(ChadApplication app, String country, String phone, String identificador64) {
    	JSONObject buf = null;

        if (country != null && !country.equals("") && phone != null && !phone.equals("")){
            // A null identifier becomes "", so the field is always present; once the request is
            // attempted, failure yields an empty JSONObject rather than null.
            if (identificador64 == null) identificador64 = "";

			PostParams params = new PostParams("validatePhone");
            params.put("country", country);
            params.put("phone", phone);
            params.put("identificador", identificador64);
            buf = consultaPost(app, params);

            if(buf == null) buf = new JSONObject();
        }

        return buf;
    }
}
