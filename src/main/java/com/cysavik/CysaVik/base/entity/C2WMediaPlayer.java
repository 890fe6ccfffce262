package com.cysavik.CysaVik.base.entity;

import android.media.MediaPlayer;

import java.util.Timer;

/**
 * A MediaPlayer that also keeps the timer refreshing its progress, its duration and the position
 * last shown (milliseconds).
 */
public class C2WMediaPlayer extends MediaPlayer {

	private Timer timer;
	private int durationTime;
	private int currentTime;

	public Timer getTimer() {
		return timer;
	}

	public void setTimer(Timer timer) {
		this.timer = timer;
	}

	public void cancelTimer() {
		// cancel stops future runs and purge drops them from the queue. Setting null makes a
		// second call do nothing and makes getTimer report no timer.
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}

	public int getDurationTime() {
		return durationTime;
	}

	public void setDurationTime(int durationTime) {
		this.durationTime = durationTime;
	}

	public void setCurrentTime(int currentTime) {
		this.currentTime = currentTime;
	}

}
