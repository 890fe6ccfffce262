/*
 * Mutable holder that pairs a Campana with three flags for whether its banner, video and zip
 * archive should be downloaded. The constructor sets all four values, and each has a plain getter
 * and setter. Nothing in this class checks the values, so a null campaign is accepted.
 */
package com.cysavik.c2wsdk.sdk;

import com.cysavik.c2wsdk.beans.Campana;

public class CampanaDownload {
	private Campana campana;
	private boolean downloadBanner;
	private boolean downloadVideo;
	private boolean downloadZip;
	
	public CampanaDownload(Campana campana, boolean downloadBanner, boolean downloadVideo, boolean downloadZip){
		this.campana = campana;
		this.downloadBanner = downloadBanner;
		this.downloadVideo = downloadVideo;
		this.downloadZip = downloadZip;
	}
	
	public void setCampana(Campana campana){
		this.campana = campana;
	}
	
	public Campana getCampana(){
		return this.campana;
	}
	
	public void setDownloadBanner(boolean downloadBanner){
		this.downloadBanner = downloadBanner;
	}
	
	public boolean isDownloadBanner(){
		return this.downloadBanner;
	}
	
	public void setDownloadVideo(boolean downloadVideo){
		this.downloadVideo = downloadVideo;
	}
	
	public boolean isDownloadVideo(){
		return this.downloadVideo;
	}
	public void setdownloadZip(boolean downloadZip){
		this.downloadZip = downloadZip;
	}
	
	public boolean isdownloadZip(){
		return this.downloadZip;
	}
}
