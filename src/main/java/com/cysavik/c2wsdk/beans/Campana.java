/*
 * Holds one advertising campaign: its type, media, display limits, location, landing pages and
 * per-event tracking settings. Three maps keyed by EVENT record which events have a tracker
 * string, which raise an alert and which are consumers. Paired string getters and setters flatten
 * these maps and the landing list into text, using enum ordinals, so a campaign can be stored and
 * rebuilt. The ordinals of TIPO and EVENT are the stored values, so reordering or inserting
 * constants changes the meaning of stored data.
 */
package com.cysavik.c2wsdk.beans;

import com.cysavik.c2wsdk.utils.C2WLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Campana {
	/**
	 * The visible field defaults to 0, this hidden value, so a campaign counts as not visible
	 * until setVisible(1) is called.
	 */
	private static final int OCULTA = 0;
	private static final int VISIBLE = 1;
	/**
	 * Stored as an int ordinal in the tipo field, e.g. 3 is VIDEO_VIDEO.
	 */
	public enum TIPO {
		IMAGEN, IMAGEN_VIDEO, HTML_HTML, VIDEO_VIDEO, IMAGEN_VIDEO_HTML, VIDEO_VIDEO_HTML, BANNER_HTML_SPOT, HTML_OFFLINE;
	}
	/**
	 * Serialized by ordinal, from BANNER_IMPACT as 0 to ALREADY_INSTALLED as 13, e.g. CALL is 5
	 * and MAIL is 8.
	 */
	public enum EVENT {BANNER_IMPACT, SPOT_IMPACT, BANNER_IMPRESSION, SPOT_IMPRESSION, FULL, CALL, 
			MARKET_OPEN, MARKET_DOWNLOAD, MAIL, 
			CALL_PRE, SALE, REDIRECT, OTHER_APP, ALREADY_INSTALLED}
	private Integer idCampana;
	private String nombre;
	private int version;
	private String banner;
	private String video;
	private String web, webAmpliada, calendario, horario;
	private int tipo, numVisualizaciones, repUsuario, repSesion, repDia, finAno;
	private int posicion, visible;
	private Double latitud, longitud;
	private int distancia;
	private String bannerMD5, bannerHMD5, video169MD5, video43MD5, zipMD5;
	
	private int reintentos, firstDelay, lastDelay;
	/**
	 * Maps an event to its tracker string; filled by putTracker or setReferencedTrackers.
	 */
	private HashMap<EVENT,String> eventMap = new HashMap<EVENT, String>();
	private HashMap<EVENT,Boolean> alertMap = new HashMap<EVENT, Boolean>();
	/**
	 * Set to null by setReferencedConsumers when given a blank string, which is why isConsumer
	 * checks for null; alertMap behaves the same way.
	 */
	private HashMap<EVENT,Boolean> consumerMap = new HashMap<EVENT, Boolean>();
	
	private int normal;
	/**
	 * Filled by addLandings and setLandingCommas, and joined back into text by getLandingCommas.
	 */
	private ArrayList<String> landings = new ArrayList<String>();
	private int webClick;
	
	private String cpdCode;
	private int connectionType;
	private Integer idSdk;
	
	/**
	 * True only for a non-null, non-empty banner string.
	 */
	public boolean hasBanner(){
		return this.getBanner() != null && this.getBanner().length() != 0;
	}
	
	public boolean isVisible(){
		return getVisible() == VISIBLE;
	}
	
	/**
	 * Unboxes the Integer field, so idCampana must have been set before this is read.
	 */
	public int getIdCampana() {
		return idCampana;
	}

	public void setIdCampana(int idCampana) {
		this.idCampana = idCampana;
	}

	public TIPO getTipo() {
		TIPO tipo;
		try{
			// An out-of-range or negative tipo throws inside the try and falls back to IMAGEN,
			// e.g. tipo 9 gives IMAGEN.
			tipo = TIPO.values()[this.tipo];
		}catch (Exception e) {
			tipo = TIPO.IMAGEN;
		}
		return tipo;
	}

	public void setTipo(int tipo) {
		this.tipo = tipo;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getNumVisualizaciones() {
		return numVisualizaciones;
	}

	public void setNumVisualizaciones(int numVisualizaciones) {
		this.numVisualizaciones = numVisualizaciones;
	}

	public int getRepUsuario() {
		return repUsuario;
	}

	public void setRepUsuario(int repUsuario) {
		this.repUsuario = repUsuario;
	}

	public int getRepSesion() {
		return repSesion;
	}

	public void setRepSesion(int repSesion) {
		this.repSesion = repSesion;
	}

	public int getPosicion() {
		return posicion;
	}

	public void setPosicion(int posicion) {
		this.posicion = posicion;
	}

	public int getVisible() {
		return visible;
	}

	public void setVisible(int visible) {
		this.visible = visible;
	}

	public Double getLatitud() {
		return latitud;
	}

	public void setLatitud(Double latitud) {
		this.latitud = latitud; 
	}

	public Double getLongitud() {
		return longitud;
	}

	public void setLongitud(Double longitud) {
		this.longitud = longitud;
	}

	public int getDistancia() {
		return distancia;
	}

	public void setDistancia(int distancia) {
		this.distancia = distancia;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}
	
	public String getBanner() {
		return banner;
	}

	public void setBanner(String banner) {
		this.banner = banner;
	}

	public String getVideo() {
		return video;
	}

	/**
	 * Null or empty input is ignored and the previous video is kept; setWebAmpliada applies the
	 * same rule.
	 */
	public void setVideo(String video) {
		if (video != null && !video.equals(""))
			this.video = video;
	}
	
	public String getWeb() {
		return web;
	}

	public void setWeb(String web) {
		this.web = web;
	}

	public String getWebAmpliada() {
		return webAmpliada;
	}

	public void setWebAmpliada(String webAmpliada) {
		if (webAmpliada != null && !webAmpliada.equals(""))
			this.webAmpliada = webAmpliada;
	}

	public String getCalendario() {
		return calendario;
	}

	public void setCalendario(String calendario) {
		this.calendario = calendario;
	}

	public String getHorario() {
		return horario;
	}

	public void setHorario(String horario) {
		this.horario = horario;
	}
	
	public void setRepDia(int v){
		this.repDia = v;
	}
	
	public int getRepDia(){
		return this.repDia;
	}
	
	public void setFinAno(int v){
		this.finAno = v;
	}
	
	public int getFinAno(){
		return this.finAno;
	} 

	public void setBannerMD5(String md5) {
		bannerMD5 = md5;
	}

	public String getBannerMD5() {
		return bannerMD5;
	}

	public String getBannerHMD5() {
		return bannerHMD5;
	}

	public void setBannerHMD5(String bannerHMD5) {
		this.bannerHMD5 = bannerHMD5;
	}
	

	public void setVideo169MD5(String video169md5) {
		video169MD5 = video169md5;
	}

	public String getVideo169MD5() {
		return video169MD5;
	}

	public void setVideo43MD5(String video43md5) {
		video43MD5 = video43md5;
	}

	public String getVideo43MD5() {
		return video43MD5;
	}

	public String getZipMD5() {
		return zipMD5;
	}

	public void setZipMD5(String zipMD5) {
		this.zipMD5 = zipMD5;
	}

	public String toString(){
		return "Campana " + nombre + " [idCampana=" + idCampana +", version=" + version + ", tipo=" + tipo + "]";
	}
	
	/**
	 * Compares only idCampana; name, version and all other fields play no part.
	 */
	public boolean equals(Campana campana){
		return campana != null && idCampana.equals(campana.idCampana);
	}

	public int getReintentos() {
		return reintentos;
	}

	public void setReintentos(int reintentos) {
		this.reintentos = reintentos;
	}

	public int getFirstDelay() {
		return firstDelay;
	}

	public void setFirstDelay(int firstDelay) {
		this.firstDelay = firstDelay;
	}

	public int getLastDelay() {
		return lastDelay;
	}

	public void setLastDelay(int lastDelay) {
		this.lastDelay = lastDelay;
	}
	
	/**
	 * An event missing from the map, or a null map, counts as false.
	 */
	public boolean isConsumer(EVENT evento){
		return consumerMap == null ? false : (consumerMap.containsKey(evento) && consumerMap.get(evento));
	}
	
	public boolean isAlert(EVENT evento){
		return alertMap == null ? false : (alertMap.containsKey(evento) && alertMap.get(evento));
	}
	
	/**
	 * The int is an EVENT ordinal, e.g. 5 marks CALL; a value outside 0 to 13 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void putConsumer(int  evento){
		consumerMap.put(EVENT.values()[evento], true);
	}
	public void putAlert(int evento){
		alertMap.put(EVENT.values()[evento], true);
	}
	
	public void putTracker(EVENT evento, String tracker){
		this.eventMap.put(evento, tracker);
	}
	
	/**
	 * Returns null when no tracker was registered for the event and logs the tracker when one
	 * exists.
	 */
	public String getTracker(EVENT evento){
		String tracker;
		if (eventMap.containsKey(evento)){
			tracker = eventMap.get(evento);
			C2WLog.i("TRACKER", tracker);
		}else
			tracker = null;
		return tracker;
	}
	
	/**
	 * Recreates an empty map if it was nulled, then returns comma-separated ordinals, e.g. CALL
	 * and MAIL give "5,8"; HashMap order decides which comes first.
	 */
	public String getConsumers(){
		if (consumerMap == null)
			consumerMap = new HashMap<Campana.EVENT, Boolean>();
		Collection<EVENT> consumers = consumerMap.keySet();
		int cont=0;
		StringBuilder data = new StringBuilder();
		for (EVENT evento : consumers) {
			if (cont>0) data.append(",");
			data.append(evento.ordinal());
			cont++;
		}
		return data.toString(); 
	}
	
	public String getReferencedConsumers(){
		return getReferencedHash(consumerMap);
	}
	
	public String getReferencedAlerts(){
		return getReferencedHash(alertMap);
	}
	
	public String getReferencedTrackers(){
		Collection<EVENT> events = eventMap.keySet();
		int cont=0;
		StringBuilder data = new StringBuilder();
		for (EVENT evento : events) {
			if (cont>0) data.append("@@@");
			data.append(evento.ordinal()).append("###").append(eventMap.get(evento));
			cont++;
		}
		return data.toString();
	}
	
	/**
	 * Shared by the consumer and alert getters; writes each key's ordinal separated by commas,
	 * e.g. "0,4" for BANNER_IMPACT and FULL.
	 */
	@SuppressWarnings("rawtypes")
	private String getReferencedHash(Map map){
		Collection<EVENT> consumers = map.keySet();
		int cont=0;
		StringBuilder data = new StringBuilder();
		for (EVENT evento : consumers) {
			if (cont>0) data.append(",");
			data.append(evento.ordinal());
			cont++;
		}
		return data.toString();
	}
	
	public void setReferencedConsumers(String evento){
		consumerMap = setReferencedHash(evento);
	}
	
	public void setReferencedAlerts(String evento){
		alertMap = setReferencedHash(evento);
	}
	
	/**
	 * Parses comma-separated ordinals back into a map, e.g. "0,4" gives BANNER_IMPACT and FULL set
	 * to true; a null or blank string yields null instead of an empty map, and a non-numeric piece
	 * throws NumberFormatException.
	 */
	private HashMap<EVENT,Boolean> setReferencedHash(String consumers){
		HashMap<EVENT,Boolean>  consumerMap = new HashMap<EVENT, Boolean>(); 
		if (consumers != null && consumers.trim().length() != 0){
			String[] events = consumers.split(",");
			for (String evento : events) {
				consumerMap.put(EVENT.values()[Integer.parseInt(evento)], true);
			}
		}else
			consumerMap = null;
		return consumerMap;
	}
	
	/**
	 * Always replaces eventMap, so a null or blank string leaves the campaign with no trackers
	 * rather than keeping the old ones.
	 */
	public void setReferencedTrackers(String trackers){
		eventMap = new HashMap<Campana.EVENT, String>();
		if (trackers != null && trackers.trim().length() != 0){
			String[] events = trackers.split("@@@");
			for (String evento : events) {
				// Each entry's text before "###" is the EVENT ordinal and the text after it is the
				// tracker, e.g. "2###def" stores def for BANNER_IMPRESSION.
				eventMap.put(EVENT.values()[Integer.parseInt(evento.split("###")[0])], evento.split("###")[1]);
			}
		}
	}
	
	public int getNormal() {
		return normal;
	}

	public void setNormal(int normal) {
		this.normal = normal;
	}

	public ArrayList<String> getLandings() {
		return landings;
	}

	public void addLandings(String landing) {
		landings.add(landing);
	}
	
	/**
	 * Appends to the existing list rather than replacing it, so calling it twice with "a,b" gives
	 * four landings; an empty string adds one empty landing.
	 */
	public void setLandingCommas(String landing){
		if (landing != null){
			String[] lands = landing.split(",");
			for (String l : lands) {
				addLandings(l);
			}
		}
	}
	
	public String getLandingCommas(){
		int i=0;
		String data = new String();
		for (String land : landings) {
			// The if guards only the comma, so every landing is appended and the list [a, b]
			// becomes "a,b".
			if (i>0) data += ","; data += land;
			i++;
		}
		return data;
	}

	public int getWebClick() {
		return webClick;
	}

	public void setWebClick(int webClick) {
		this.webClick = webClick;
	}

	public String getCpdCode() {
		return cpdCode;
	}

	public void setCpdCode(String cdpCode) {
		this.cpdCode = cdpCode;
	}

	public int getConnectionType() {
		return connectionType;
	}

	public void setConnectionType(int connectionType) {
		this.connectionType = connectionType;
	}
	
	public Integer getIdSdk(){
		return idSdk;
	}

	public void setIdSdk(Integer idSdk) {
		this.idSdk = idSdk;
	}

}
