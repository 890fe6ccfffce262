package com.cysavik.CysaVik.base.entity;

import android.preference.Preference;

/**
 * A stored preference shown as a list row.
 */
public class Setting extends C2WBean {

	private Preference preference;

	public void setPreference(Preference preference) {
		this.preference = preference;
	}

}
