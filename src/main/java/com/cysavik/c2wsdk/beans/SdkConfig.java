package com.cysavik.c2wsdk.beans;

/**
 * Holds the SDK configuration values: id, name, activation flags, placement id strings, partner
 * id, a JSON configuration string, a cost value and its currency. Most flags are Integer objects,
 * so they are null until set and callers that unbox them need a value first. activeInIteration
 * alone starts at 1, and the two boolean flags start false. The class only stores values; it does
 * not parse jsonConfig or split the id strings.
 */
public class SdkConfig {
 
	private Integer idSdk;
	private String name;
	private Integer active;
	private Integer activeChat;
	private Integer onlyBanners;
	/**
	 * The only Integer field with a starting value, so it reads 1 even when no setter has run.
	 */
	private Integer activeInIteration = 1;
	private boolean isAdult = false;
	private boolean isNe = false;
	
	private String screenIds, bannerIds, interstitialIds, partnerId;
	private String jsonConfig;
	private double cpi;
	private String currency;
	
	/**
	 * Kept as an Integer, separate from the boolean isNe flag; each has its own setter and changes
	 * independently.
	 */
	private Integer isNECtr;
	
	public Integer getIdSdk() {
		return idSdk;
	}
	public void setIdSdk(Integer idSdk) {
		this.idSdk = idSdk;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public Integer getActive() {
		return active;
	}
	public void setActive(Integer active) {
		this.active = active;
	}
	public Integer getActiveChat() {
		return activeChat;
	}
	public void setActiveChat(Integer activeChat) {
		this.activeChat = activeChat;
	}
	public Integer getOnlyBanners() {
		return onlyBanners;
	}
	public void setOnlyBanners(Integer onlyBanners) {
		this.onlyBanners = onlyBanners;
	}
	public Integer getActiveInIteration() {
		return activeInIteration;
	}
	public void setActiveInIteration(Integer activeInIteration) {
		this.activeInIteration = activeInIteration;
	}
	public boolean isAdult() {
		return isAdult;
	}
	public void setAdult(boolean isAdult) {
		this.isAdult = isAdult;
	}
	public String getScreenIds() {
		return screenIds;
	}
	public void setScreenIds(String screenIds) {
		this.screenIds = screenIds;
	}
	public String getBannerIds() {
		return bannerIds;
	}
	public void setBannerIds(String bannerIds) {
		this.bannerIds = bannerIds;
	}
	public String getInterstitialIds() {
		return interstitialIds;
	}
	public void setInterstitialIds(String interstitialIds) {
		this.interstitialIds = interstitialIds;
	}
	public String getPartnerId() {
		return partnerId;
	}
	public void setPartnerId(String partnerId) {
		this.partnerId = partnerId;
	}
	public String getJsonConfig() {
		return jsonConfig;
	}
	public void setJsonConfig(String jsonConfig) {
		this.jsonConfig = jsonConfig;
	}
	public double getCpi() {
		return cpi;
	}
	public void setCpi(double cpi) {
		this.cpi = cpi;
	}
	public String getCurrency() {
		return currency;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	public boolean isNe() {
		return isNe;
	}
	public void setNe(boolean isNe) {
		this.isNe = isNe;
	}
	public Integer getIsNECtr() {
		return isNECtr;
	}
	public void setIsNECtr(Integer isNECtr) {
		this.isNECtr = isNECtr;
	}
	
	
}
