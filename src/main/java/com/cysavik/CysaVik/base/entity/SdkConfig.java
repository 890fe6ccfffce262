/*
 * Settings bean for one SDK entry: an id, a name, and Integer switches for active, chat, banners
 * only and an iteration value, plus an adult flag. Every member is a plain getter or setter.
 */
package com.cysavik.CysaVik.base.entity;

public class SdkConfig {

	private Integer idSdk;
	private String name;
	/**
	 * These Integer fields stay null until set, so unboxing a getter result into int throws
	 * NullPointerException.
	 */
	private Integer active;
	private Integer activeChat;
	private Integer onlyBanners;
	/**
	 * Defaults to 1 rather than null, unlike the other Integer fields.
	 */
	private Integer activeInIteration = 1;

	/**
	 * Defaults to false; the accessors are named isAdult and setAdult.
	 */
	private boolean isAdult = false;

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

}
