/*
 * Holds one event record: its code, campaign id, extra data, attempt count and date. The Integer
 * id and all object fields stay null until their setters run, and attempts starts at 0.
 */
package com.cysavik.c2wsdk.beans;

import java.util.Date;

public class Event {

	private Integer idEvent;
	private String eventCode;
	private String campaignId;
	private String extraData;
	private int attempts;
	private Date date;
	public Integer getIdEvent() {
		return idEvent;
	}
	public void setIdEvent(Integer idEvent) {
		this.idEvent = idEvent;
	}
	public String getEventCode() {
		return eventCode;
	}
	public void setEventCode(String eventCode) {
		this.eventCode = eventCode;
	}
	public String getCampaignId() {
		return campaignId;
	}
	public void setCampaignId(String campaignId) {
		this.campaignId = campaignId;
	}
	public String getExtraData() {
		return extraData;
	}
	public void setExtraData(String extraData) {
		this.extraData = extraData;
	}
	public int getAttempts() {
		return attempts;
	}
	public void setAttempts(int attempts) {
		this.attempts = attempts;
	}
	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}
	
	
}
