package com.cysavik.c2wsdk.sdk;

import com.cysavik.c2wsdk.beans.ANe;

import java.util.ArrayList;

/**
 * Singleton holding the ANe list that the campaign download sends in "neC2WANe". renAcc replaces
 * it, rmAcc drops the entries of one campaign and dAcc clears it.
 */
public class ANeManager {

	private static ANeManager INSTANCE = null;

	/**
	 * Counter of the current cycle; AdStep sets it back to 0 when a video banner fails.
	 */
	public int i = 0;

	private ArrayList<ANe> acc = new ArrayList<ANe>();

	private ANeManager() {
		super();
	}

	/**
	 * The single instance is created lazily, under the class lock.
	 */
	public static synchronized ANeManager getINSTANCE() {
		if (INSTANCE == null) {
			INSTANCE = new ANeManager();
		}
		return INSTANCE;
	}

	/**
	 * Replaces the held list with the one just received; a null list clears it.
	 */
	public synchronized void renAcc(ArrayList<ANe> aNe) {
		// A new list is filled instead of holding the caller's list, so later changes to that list
		// do not reach it.
		acc = new ArrayList<ANe>();
		if (aNe != null) {
			acc.addAll(aNe);
		}
		// The counter starts over with each new list.
		i = 0;
	}

	/**
	 * Drops every entry whose "c" is the given campaign id.
	 */
	public synchronized void rmAcc(int campaignId) {
		// The loop walks backwards so removals do not shift entries not yet visited. Null entries
		// are dropped too.
		for (int j = acc.size() - 1; j >= 0; j--) {
			ANe ane = acc.get(j);
			if (ane == null || ane.getC() == campaignId) {
				acc.remove(j);
			}
		}
	}

	/**
	 * Clears the list: the server sent none, or the app went to the background.
	 */
	public synchronized void dAcc() {
		acc.clear();
		i = 0;
	}
}
