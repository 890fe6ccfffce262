/*
 * Turns JSON replies from the server into the app's entity objects, lists and maps, and reads
 * single optional settings out of a reply object. Every mapper is a static method, and the log tag
 * is the only state they share, so they can be called in any order. The list and map mappers build
 * their result one element at a time. When a step throws an exception the method catches, it logs
 * the error and returns what it has built so far instead of failing. The single-value readers
 * return null, or a default, when their key is absent, and mapResultRegister reuses
 * mapUserCurrency to fill in its currency.
 */
package com.cysavik.CysaVik.service;

import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.R;
import com.cysavik.CysaVik.base.entity.ChatContact;
import com.cysavik.CysaVik.base.entity.CodEmbajador;
import com.cysavik.CysaVik.base.entity.Contacto;
import com.cysavik.CysaVik.base.entity.EstadosPago;
import com.cysavik.CysaVik.base.entity.Fundacion;
import com.cysavik.CysaVik.base.entity.Impacto;
import com.cysavik.CysaVik.base.entity.Mensaje;
import com.cysavik.CysaVik.base.entity.Pregunta;
import com.cysavik.CysaVik.base.entity.Respuesta;
import com.cysavik.CysaVik.base.entity.ResultRegister;
import com.cysavik.CysaVik.base.entity.Retribucion;
import com.cysavik.CysaVik.base.entity.SdkConfig;
import com.cysavik.CysaVik.base.entity.ValorImpacto;
import com.cysavik.CysaVik.utils.C2WLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static methods and a constant, so no instance is ever created or needed.
 */
public class MapperManager {

    /**
     * Log tag passed to C2WLog by each mapper's error handler.
     */
    private static final String TAG = "CysaVik";

	/**
	 * Reads the "object" array and maps each element to a Mensaje, copying its seven fields in
	 * order. Every key is required. If an element lacks one, the exception is caught, so the list
	 * holds only the messages before it. For example, with three elements where the second has no
	 * "leido", one message is returned. A missing "object" array gives an empty list.
	 */
	public static ArrayList<Mensaje> mapMensajes(JSONObject json) throws JSONException {
		ArrayList<Mensaje> mList = new ArrayList<Mensaje>();

        try {
            // getJSONArray throws when "object" is missing or is not an array, which ends in the
            // catch block with an empty list.
            JSONArray covArray = json.getJSONArray("object");
            if (covArray != null) {
                for (int i = 0; i < covArray.length(); i++) {
                    Mensaje m = new Mensaje();
                    m.setIdMessage(((JSONObject) covArray.get(i)).getInt("idMessage"));
                    m.setIdConv(((JSONObject) covArray.get(i)).getInt("idConv"));
                    m.setEstado(((JSONObject) covArray.get(i)).getString("estado"));
                    m.setUsuarioOrigen(((JSONObject) covArray.get(i)).getInt("usuarioOrigen"));
                    m.setMessage(((JSONObject) covArray.get(i)).getString("mensaje"));
                    m.setFecha(((JSONObject) covArray.get(i)).getString("fecha"));
                    m.setLeido(((JSONObject) covArray.get(i)).getString("leido"));
                    mList.add(m);
                }
            }
        } catch(Exception ex) {
            C2WLog.e(TAG, "mapMensajes: " + ex.getMessage());
        }
		
		return mList;
	}	

	/**
	 * Maps each element of the "object" array to a ChatContact with user id, chat id, unread
	 * count, phone and app state, all of them required. The first element missing a key, or
	 * holding a value of the wrong type, ends the loop. The contacts mapped up to that point are
	 * still returned.
	 */
	public static ArrayList<ChatContact> mapRelChatUsuarios(JSONObject json) throws JSONException {
		ArrayList<ChatContact> rList = new ArrayList<ChatContact>();

        try {
            JSONArray covArray = json.getJSONArray("object");
            if (covArray != null) {
                for (int i = 0; i < covArray.length(); i++) {
                    ChatContact r = new ChatContact();
                    r.setIdUsuario(((JSONObject) covArray.get(i)).getInt("idUsuario"));
                    r.setIdChat(((JSONObject) covArray.get(i)).getInt("idChat"));
                    r.setNumMensajesSinLeer(((JSONObject) covArray.get(i)).getInt("numMensajesSinLeer"));

                    r.setTelefono(((JSONObject) covArray.get(i)).getString("telefono"));
                    r.setEstadoApp(((JSONObject) covArray.get(i)).getString("estadoApp"));
                    rList.add(r);
                }
            }
        } catch(Exception ex) {
            C2WLog.e(TAG, "mapRelChatUsuarios: " + ex.getMessage());
        }
		
		return rList;
	}	
	/**
	 * Unlike the other list mappers, this takes the array itself rather than a wrapping object. A
	 * null array gives an empty list. Only "idUser" and "telefono" are required, and each optional
	 * key gets a default when absent.
	 */
	public static ArrayList<Contacto> mapContactos(JSONArray json) throws JSONException {
		ArrayList<Contacto> cList = new ArrayList<>();

        try {
            if (json != null) {
                for (int i = 0; i < json.length(); i++) {
                    Contacto c = new Contacto();
                    // The server's "idUser" becomes the contact id.
                    c.setIdContacto(((JSONObject) json.get(i)).getInt("idUser"));
                    c.setTelefono(((JSONObject) json.get(i)).getString("telefono"));
                    // The missing connection date and app state become empty strings rather than
                    // null, so readers of Contacto can use them without null checks.
                    if (((JSONObject) json.get(i)).has("fechaConexion")) {
                        c.setFechaConexion(((JSONObject) json.get(i)).getString("fechaConexion"));
                    } else {
                        c.setFechaConexion("");
                    }
                    if (((JSONObject) json.get(i)).has("estadoApp")) {
                        c.setEstadoApp(((JSONObject) json.get(i)).getString("estadoApp"));
                    } else {
                        c.setEstadoApp("");
                    }
                    if (((JSONObject) json.get(i)).has("capabilities")) {
                        c.setCapabilities(((JSONObject) json.get(i)).getString("capabilities"));
                        // If the value read turns out null, it is replaced with an empty string,
                        // so capabilities are never null after this block.
                        if(c.getCapabilities() == null){
                            c.setCapabilities("");
                        }
                    } else {
                        c.setCapabilities("");
                    }
                    if (((JSONObject) json.get(i)).has("avatarKey")) {
                        c.setAvatar(((JSONObject) json.get(i)).getString("avatarKey"));
                    } else {
                        // An absent avatar is stored as null, not as an empty string as the text
                        // fields above are.
                        c.setAvatar(null);
                    }
                    // With no "nombre" the setter is not called, so the name keeps whatever
                    // default Contacto gives it.
                    if (((JSONObject) json.get(i)).has("nombre")) {
                        c.setNombre(((JSONObject) json.get(i)).getString("nombre"));
                    }
                    // The four integer flags below all default to 1 when their key is absent. A
                    // contact sent with only id and phone therefore ends up closable,
                    // bidirectional, visible and groupable.
                    if (((JSONObject) json.get(i)).has("closable")) {
                        c.setClosable(((JSONObject) json.get(i)).getInt("closable"));
                    } else {
                        c.setClosable(1);
                    }
                    if (((JSONObject) json.get(i)).has("bidirectional")) {
                        c.setBidirectional(((JSONObject) json.get(i)).getInt("bidirectional"));
                    } else {
                        c.setBidirectional(1);
                    }
                    if (((JSONObject) json.get(i)).has("contactVisible")) {
                        c.setContactVisible(((JSONObject) json.get(i)).getInt("contactVisible"));
                    } else {
                        c.setContactVisible(1);
                    }
                    if (((JSONObject) json.get(i)).has("groupable")) {
                        c.setGroupable(((JSONObject) json.get(i)).getInt("groupable"));
                    } else {
                        c.setGroupable(1);
                    }

                    cList.add(c);
                }
            }
        } catch(Exception ex) {
            C2WLog.e(TAG, "mapContactos: " + ex.getMessage());
        }

		return cList;
	}

    /**
     * Maps each element to a CodEmbajador with its name and numeric code. A null array gives an
     * empty list. Only JSONException is caught, so a failure of the cast to JSONObject reaches the
     * caller instead.
     */
    public static ArrayList<CodEmbajador> mapCodEmbajador(JSONArray results){
        ArrayList<CodEmbajador> codigos = new ArrayList<CodEmbajador>();
        if (results != null) {
            JSONObject json;
            try {
                for(int i=0; i< results.length();i++){
                    CodEmbajador c = new CodEmbajador();
                    json = (JSONObject) results.get(i);
                    c.setNombre(json.getString("nombre"));
                    c.setCodEmbajador(json.getInt("codEmbajador"));

                    // Entries whose code is 0 get their server name replaced by a localized string
                    // from the app resources. This requires ChadApplication.INSTANCE to be set
                    // before the call.
                    if(c.getCodEmbajador() == 0 ){
                        c.setNombre(ChadApplication.INSTANCE.getResources().getString(R.string.tel_fono_del_embajador));
                    }
                    codigos.add(c);
                }
            } catch (JSONException e) {
                C2WLog.e(TAG, "mapCodEmbajador: " + e.getMessage());
            }
        }
        return codigos;
    }

    /**
     * Builds a map from each element's "grupo" to its "estado". When a group repeats, the later
     * entry overwrites the earlier one. For example, ("A",1) followed by ("A",3) leaves A mapped
     * to 3. On an error, the pairs read before it stay in the map.
     */
    public static HashMap<String, Integer> mapEstadosPago(JSONArray results){
        HashMap<String, Integer> estados = new HashMap<String, Integer>();
        if (results != null) {
            JSONObject json;
            try {
                for(int i=0; i< results.length();i++){
                    json = (JSONObject) results.get(i);
                    String grupo = json.getString("grupo");
                    Integer estado = json.getInt("estado");
                    estados.put(grupo, estado);
                }
            } catch (Exception e) {
                C2WLog.e(TAG, "mapEstadosPago: " + e.getMessage());
            }
        }
        return estados;
    }

    /**
     * Reads the same "grupo"/"estado" pairs in the same way as mapEstadosPago and gives the same
     * result. Only the text in its log message differs.
     */
    public static HashMap<String, Integer> mapEstadosPago2(JSONArray results){
        HashMap<String, Integer> estados = new HashMap<>();
        if (results != null) {
            JSONObject json;
            try {
                for(int i=0; i< results.length();i++){
                    json = (JSONObject) results.get(i);
                    String grupo = json.getString("grupo");
                    Integer estado = json.getInt("estado");
                    estados.put(grupo, estado);
                }
            } catch (Exception e) {
                C2WLog.e(TAG, "mapEstadosPago2: " + e.getMessage());
            }
        }

        return estados;
    }

    /**
     * Reads the "possibleStates" array and indexes an EstadosPago by each element's "code". Code,
     * description, requestable and color are all required. A repeated code keeps the last
     * description. A null object, or one without "possibleStates", gives an empty map.
     */
    public static HashMap<Integer, EstadosPago> mapEstados(JSONObject results){
        JSONObject jsonObject;
        JSONArray jsonStates;
        HashMap<Integer, EstadosPago> estados = new HashMap<Integer, EstadosPago>();

        try {
            if (results != null) {
                jsonStates = results.getJSONArray("possibleStates");
                for (int i=0; i< jsonStates.length(); i++){
                    jsonObject = (JSONObject) jsonStates.get(i);
                    Integer code = jsonObject.getInt("code");
                    String description = jsonObject.getString("description");
                    Integer requestable = jsonObject.getInt("requestable");
                    String color = jsonObject.getString("color");
                    EstadosPago status = new EstadosPago();
                    status.setStatus(code, description, requestable, color);
                    estados.put(code, status);
                }
            }
        } catch (Exception e) {
            C2WLog.e(TAG, "mapEstados: " + e.getMessage());
        }
        return estados;
    }

    /**
     * Maps each question and, nested inside it, its "respuestas" array into a list of Respuesta. A
     * question is added only after all its answers have been read. So if an answer fails, that
     * question is dropped along with every question after it, and the earlier ones are kept. Only
     * JSONException is caught.
     */
    public static ArrayList<Pregunta> mapPreguntas(JSONArray json) {
        ArrayList<Pregunta> preguntas = new ArrayList<Pregunta>();

        try {
            if (json != null) {
                JSONArray respuestas;
                for (int i = 0; i < json.length(); i++) {
                    Pregunta p = new Pregunta();
                    p.setIdPregunta(((JSONObject) json.get(i)).getInt("idPregunta"));
                    p.setCodigo(((JSONObject) json.get(i)).getString("codigo"));
                    p.setPregunta(((JSONObject) json.get(i)).getString("pregunta"));
                    p.setTipo(((JSONObject) json.get(i)).getInt("tipo"));

                    // "respuestas" is required. A question without it throws, and that ends the
                    // whole mapping.
                    respuestas = ((JSONObject) json.get(i)).getJSONArray("respuestas");
                    Respuesta r;
                    ArrayList<Respuesta> rlist = new ArrayList<Respuesta>();
                    if (respuestas != null) {
                        for (int j = 0; j < respuestas.length(); j++) {
                            r = new Respuesta();
                            r.setIdRespuesta(((JSONObject) respuestas.get(j)).getInt("idRespuesta"));
                            r.setCodPregunta(((JSONObject) respuestas.get(j)).getString("codPregunta"));
                            r.setContenido(((JSONObject) respuestas.get(j)).getString("contenido"));
                            rlist.add(r);
                        }
                    }
                    p.setRespuestas(rlist);
                    preguntas.add(p);
                }
            }
        } catch (JSONException e) {
            C2WLog.e(TAG, "mapPreguntas: " + e.getMessage());
        }

		return preguntas;
	}

    /**
     * Maps "id" and "name" into each Fundacion. "image" is optional and is left unset when absent.
     * The loop stops at the first element that fails, keeping the foundations already added.
     */
    public static ArrayList<Fundacion> mapFundaciones(JSONArray json){

        ArrayList<Fundacion> fundaciones = new ArrayList<Fundacion>();
        if (json != null) {
            try {
                for (int i = 0; i < json.length(); i++) {
                    Fundacion f = new Fundacion();
                    f.setIdFundacion(((JSONObject) json.get(i)).getInt("id"));
                    f.setNombre(((JSONObject) json.get(i)).getString("name"));
                    if(((JSONObject) json.get(i)).has("image")){
                        f.setImagen(((JSONObject) json.get(i)).getString("image"));
                    }
                    fundaciones.add(f);
                }
            } catch (Exception e) {
                C2WLog.e(TAG, "mapFundaciones: " + e.getMessage());
            }
        }
		
		return fundaciones;
	}

    /**
     * Reads the "valorImpactos" array from the reply. Each entry gives an id, a group and two
     * double values read with getDouble, so numeric strings are accepted too. The object must not
     * be null, because only JSONException is caught here.
     */
    public static ArrayList<ValorImpacto> mapValorImpacto(JSONObject json){
        ArrayList<ValorImpacto> valImp = new ArrayList<ValorImpacto>();

        try {
            JSONArray  valores= json.getJSONArray("valorImpactos");
            if (valores != null)
            {
                for (int i=0; i < valores.length(); i++)
                {

                    ValorImpacto vi = new ValorImpacto();
                    vi.setIdValorImpacto(((JSONObject) valores.get(i)).getInt("idValorImpacto"));
                    vi.setGrupo(((JSONObject) valores.get(i)).getString("grupo"));
                    vi.setValorPubli(((JSONObject) valores.get(i)).getDouble("valorPubli"));
                    vi.setValorPubliAmp(((JSONObject) valores.get(i)).getDouble("valorPubliAmp"));
                    valImp.add(vi);

                }
            }
        } catch (JSONException e){
            C2WLog.e(TAG, "mapValorImpacto: " + e.getMessage());
        }
        return valImp;
    }

    /**
     * Fills a ResultRegister step by step, and an exception at any step returns the object as
     * filled so far. "idUser" is read first: the fallback sequential id and each Impacto's user id
     * depend on it. "result" and "impactos" are required and come last, so a reply without
     * "result" has no impacts mapped.
     */
    public static ResultRegister mapResultRegister(JSONObject json){
        ResultRegister resultRegister = new ResultRegister();

        try {
            resultRegister.setIdUser(json.getInt("idUser"));
            if (json.has("code")) {
                resultRegister.setCode(json.getString("code"));
            }
            if (json.has("registrado")) {
                resultRegister.setRegistrado(json.getString("registrado"));
            }

            // Se acepta tanto "sequentialId" como "secuentialId"; si no viene ninguno se usa el idUser
            if(json.has("sequentialId")){
                resultRegister.setSequentialId(json.getString("sequentialId"));
            }
            else if (json.has("secuentialId")) {
                resultRegister.setSequentialId(json.getString("secuentialId"));
            }
            else {
                // With neither key present, the numeric user id becomes the string id. For
                // example, idUser 42 gives "42".
                resultRegister.setSequentialId("" + resultRegister.getIdUser());
            }

            // Missing or unknown currencies are handled by mapUserCurrency, which returns null
            // when there is no "userCurrency".
            resultRegister.setUserCurrency(mapUserCurrency(json));

            if (json.has("avatarKey")) {
                resultRegister.setAvatar(json.getString("avatarKey"));
            }

            // "personalInfo" becomes the parameters value, and it is 0 when absent.
            if(json.has("personalInfo")){
                resultRegister.setParametros(json.getInt("personalInfo"));
            }
            else{
                resultRegister.setParametros(0);
            }

            resultRegister.setResult(json.getString("result"));

            JSONArray  valores= json.getJSONArray("impactos");
            if (valores != null)
            {
                for (int i=0; i < valores.length(); i++)
                {

                    Impacto vi = new Impacto();
                    // The server "id" is stored both as the impact id and as the server id. The
                    // user id comes from the registration rather than from the element.
                    vi.setId(((JSONObject) valores.get(i)).getInt("id"));
                    vi.setIdUsuario(resultRegister.getIdUser());
                    vi.setIdCampana(((JSONObject) valores.get(i)).getInt("id_campaña"));
                    vi.setType(((JSONObject) valores.get(i)).getInt("type"));
                    vi.setDateFormatted(((JSONObject) valores.get(i)).getString("dateFormatted"));
                    vi.setIdServidor(((JSONObject) valores.get(i)).getInt("id"));

                    resultRegister.getImpactos().add(vi);
                }
            }
        } catch (JSONException e){
            C2WLog.e(TAG, "mapResultRegister: " + e.getMessage());
        }

        return resultRegister;
    }

    /**
     * Texto de invitación ({@code textoCompartirApp}), o null si no viene.
     */
    public static String mapTextoCompartirApp(JSONObject json) throws JSONException {
        if (json.has("textoCompartirApp")) {
            String textoCompartirApp = json.getString("textoCompartirApp");
            return textoCompartirApp;
        }

        return null;
    }

    /**
     * Texto de invitación normal ({@code textoCompartirAppNormal}), o null si no viene.
     */
    public static String mapTextoCompartirAppNormal(JSONObject json) throws JSONException {
        if (json.has("textoCompartirAppNormal")) {
            String textoCompartirApp = json.getString("textoCompartirAppNormal");
            return textoCompartirApp;
        }

        return null;
    }

    /**
     * Texto de invitación corto ({@code textoCompartirAppShort}), o null si no viene.
     */
    public static String mapTextoCompartirAppShort(JSONObject json) throws JSONException {
        if (json.has("textoCompartirAppShort")) {
            String textoCompartirApp = json.getString("textoCompartirAppShort");
            return textoCompartirApp;
        }

        return null;
    }

    /**
     * Returns the balance-sharing text, or null when the key is absent.
     */
    public static String mapTextoCompartirSaldo(JSONObject json) throws JSONException {
        if (json.has("textoCompartirSaldo")) {
            String textoCompartirSaldo = json.getString("textoCompartirSaldo");
            return textoCompartirSaldo;
        }

        return null;
    }

    /**
     * Reads "saldoTotal" as a Double. It is null when the key is absent, and a value that is not
     * numeric throws JSONException to the caller.
     */
    public static Double mapSaldoMaximoTotal(JSONObject json) throws JSONException {
        if (json.has("saldoTotal")) {
            Double saldoTotal = json.getDouble("saldoTotal");
            return saldoTotal;
        }

        return null;
    }

    /**
     * Returns "requestLowerInterval" as an Integer, or null when the key is absent.
     * mapRequestUpperInterval does the same for the upper bound.
     */
    public static Integer mapRequestLowerInterval(JSONObject json) throws JSONException {
        if (json.has("requestLowerInterval")) {
            Integer lowerTime = json.getInt("requestLowerInterval");
            return lowerTime;
        }

        return null;
    }

    public static Integer mapRequestUpperInterval(JSONObject json) throws JSONException {
        if (json.has("requestUpperInterval")) {
            Integer upperTime = json.getInt("requestUpperInterval");
            return upperTime;
        }

        return null;
    }

    /**
     * The maximum group size is returned as a string, not as a number, and is null when absent.
     */
    public static String mapMaxGroupComponents(JSONObject json) throws JSONException {
        if (json.has("maxGroupComponents")) {
            String maxGroupComponents = json.getString("maxGroupComponents");
            return maxGroupComponents;
        }

        return null;
    }

    /**
     * optInt yields 0 both when the key is missing and when its value cannot be read as an
     * integer, so this never throws despite its declaration.
     */
    public static int mapCampanasLocalizables(JSONObject json) throws JSONException {
        return json.optInt("campanasLocalizables", 0);
    }

    /**
     * Returns "version" as an Integer, or null when the key is absent.
     */
    public static Integer mapVersion(JSONObject json) throws JSONException {
        if (json.has("version")) {
            Integer lowerTime = json.getInt("version");
            return lowerTime;
        }

        return null;
    }

    /**
     * Parses impacts only when the reply's "code" is 0. Any other code gives an empty list, as
     * does a null object. Unlike mapResultRegister, the user id of each Impacto is not set. On a
     * failing element, the impacts before it are returned.
     */
    public static ArrayList<Impacto> mapImpactos(JSONObject json){
        ArrayList<Impacto> impactos = new ArrayList<Impacto>();
        JSONArray jsonImpactos;
        int code;

        try {
            if(json != null){
                code = json.getInt("code");
                if(code == 0){
                    jsonImpactos = json.getJSONArray("respObj");
                    if(jsonImpactos != null){
                        for (int i=0; i < jsonImpactos.length(); i++)
                        {

                            Impacto vi = new Impacto();
                            vi.setId(((JSONObject) jsonImpactos.get(i)).getInt("id"));
                            vi.setIdCampana(((JSONObject) jsonImpactos.get(i)).getInt("id_campaña"));
                            vi.setType(((JSONObject) jsonImpactos.get(i)).getInt("type"));
                            vi.setDateFormatted(((JSONObject) jsonImpactos.get(i)).getString("dateFormatted"));
                            vi.setIdServidor(((JSONObject) jsonImpactos.get(i)).getInt("id"));
                            impactos.add(vi);
                        }
                    }

                }
            }
        } catch (JSONException e){
            C2WLog.e(TAG, "mapResultRegister: " + e.getMessage());
        }
        return impactos;
    }

    /**
     * Accepts replies whose "code" is 0 or 1 and maps each "respObj" entry to a dated value. The
     * formatter is created per call, so no instance is shared between threads.
     */
    public static ArrayList<Retribucion> mapRetribucionDiaria(JSONObject json){
        JSONArray jsonImpactos;
        int code;

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        ArrayList<Retribucion> retribuciones = new ArrayList<Retribucion>();
        try {
            if(json != null) {
                code = json.getInt("code");
                if (code == 0 || code == 1) {
                    jsonImpactos = json.getJSONArray("respObj");
                    if (jsonImpactos != null) {
                        for (int i = 0; i < jsonImpactos.length(); i++) {

                            Retribucion vi = new Retribucion();
                            Date dtt;
                            try {
                                // Dates use the day/month/year pattern with a four-digit year.
                                // SimpleDateFormat is lenient by default, so out-of-range days
                                // roll over instead of failing.
                                dtt = sdf.parse(((JSONObject) jsonImpactos.get(i)).getString("date"));
                            } catch (ParseException e) {
                                // Las entradas con fecha no válida se descartan
                                continue;
                            }
                            vi.setFecha(dtt);
                            // "value" is read only after the date has parsed. A missing value
                            // throws JSONException, which ends the whole loop, not just this
                            // entry.
                            vi.setValue(((JSONObject) jsonImpactos.get(i)).getDouble("value"));
                            retribuciones.add(vi);
                        }
                    }

                }
            }
        } catch (JSONException e){
            C2WLog.e(TAG, "mapResultRegister: " + e.getMessage());
        }
        return retribuciones;
    }

    /**
     * Parses a raw JSON string into one Retribucion. It returns null when the input is null, is
     * not valid JSON, lacks "date" or "value", or has a date that does not parse.
     */
    public static Retribucion mapCPDRetribution(String respObj){
        Retribucion retribucion = null;

        if (respObj != null) {
            try {
                JSONObject json = new JSONObject(respObj);
                if (json != null && json.has("date") && json.has("value")) {

                    Retribucion vi = new Retribucion();
                    Date dtt;
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                        dtt = sdf.parse(json.getString("date"));
                        vi.setFecha(dtt);
                        vi.setValue(json.getDouble("value"));

                        // The result is assigned only after both the date and the value are set,
                        // so a failure here still leaves null.
                        retribucion = vi;
                    } catch (ParseException e) {
                    }
                }
            } catch (Exception e) {
                C2WLog.e(TAG, "mapCPDRetribution: " + e.getMessage());
            }
        }

        return retribucion;
    }

    /**
     * optJSONArray returns null instead of throwing, so a reply without "c2wSdks" gives an empty
     * list. Every field of each SDK entry is required.
     */
    public static ArrayList<SdkConfig> mapSdks(JSONObject json){
        ArrayList<SdkConfig> sdks = new ArrayList<SdkConfig>();
        JSONArray jsonSdks;

        try {
            if(json != null) {
                jsonSdks = json.optJSONArray("c2wSdks");
                if(jsonSdks != null) {
                    for (int i = 0; i < jsonSdks.length(); i++) {
                        SdkConfig sdk = new SdkConfig();
                        sdk.setIdSdk(((JSONObject) jsonSdks.get(i)).getInt("idSdk"));
                        sdk.setName(((JSONObject) jsonSdks.get(i)).getString("name"));
                        sdk.setActive(((JSONObject) jsonSdks.get(i)).getInt("active"));
                        sdk.setActiveChat(((JSONObject) jsonSdks.get(i)).getInt("activeChat"));
                        sdk.setOnlyBanners(((JSONObject) jsonSdks.get(i)).getInt("onlyBanners"));
                        int isAdult = ((JSONObject) jsonSdks.get(i)).getInt("isAdult");
                        // Only the value 1 marks an SDK as adult. For example, 0 or 2 both give
                        // false.
                        sdk.setAdult((isAdult == 1) ? true : false);
                        sdks.add(sdk);
                    }
                }
            }
        } catch (JSONException e){
            C2WLog.e(TAG, "mapSdks: " + e.getMessage());
        }
        return sdks;
    }

    /**
     * Returns null when "userCurrency" is absent. Codes outside the four mapped ones are returned
     * unchanged, for example "MXN" stays "MXN".
     */
    public static String mapUserCurrency(JSONObject json) throws JSONException {
        String userCurrency = null;
        if (json.has("userCurrency")) {
            userCurrency = json.getString("userCurrency");
            // Se convierte el código de moneda a su símbolo; los demás se dejan tal cual
            if ("EUR".equals(userCurrency)){
                userCurrency = "€";
            }else if("USD".equals(userCurrency)){
                userCurrency = "$";
            }else if("GBP".equals(userCurrency)){
                userCurrency = "£";
            }else if("UYU".equals(userCurrency)){
                userCurrency = "$U";
            }
        }

        return userCurrency;
    }
}
