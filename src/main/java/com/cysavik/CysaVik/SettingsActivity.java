/*
 * Shows the preference screen from the XML resource and appends, in code, a category of four list
 * preferences, one for each alert key. Each list is non-persistent: its value is loaded from the
 * int stored under the same key (default 2), and onPreferenceChange writes the choice back as an
 * int and refreshes the summary. The activity registers itself with the application object for its
 * whole life and as the current activity while resumed. It listens to shared preference changes
 * only between onResume and onPause.
 */
package com.cysavik.CysaVik;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.cysavik.CysaVik.constants.IntentConstants;

/**
 * App settings (R.xml.settings), plus the message alert modes. Those are read with getInt
 * (0 off, 1 only without sound, 2 always), so they are stored here as ints instead of by their
 * ListPreference.
 */
public class SettingsActivity extends SherlockPreferenceActivity
		implements Preference.OnPreferenceChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Parallel arrays: index i of ALERT_KEYS goes with index i of ALERT_TITLES, so both must keep
	 * the same length and order.
	 */
	private static final String[] ALERT_KEYS = { "notifIndividuals", "notifIndividualsVibracion", "notifGroups", "notifGroupsVibracion" };
	private static final int[] ALERT_TITLES = { R.string.lbl_pref_notif_individuals, R.string.lbl_pref_notif_individuals_vibracion,
			R.string.lbl_pref_notif_groups, R.string.lbl_pref_notif_groups_vibracion };

	private SharedPreferences prefs;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ChadApplication.INSTANCE.setSettingsActivity(this);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		addPreferencesFromResource(R.xml.settings);

		PreferenceCategory alerts = new PreferenceCategory(this);
		alerts.setTitle(R.string.lbl_pref_avisos);
		getPreferenceScreen().addPreference(alerts);
		for (int i = 0; i < ALERT_KEYS.length; i++) {
			ListPreference alert = new ListPreference(this);
			alert.setKey(ALERT_KEYS[i]);
			// Without this the ListPreference would store its string value under the same key, and
			// the getInt reads of that key would then throw a ClassCastException.
			alert.setPersistent(false);
			alert.setTitle(ALERT_TITLES[i]);
			alert.setDialogTitle(ALERT_TITLES[i]);
			alert.setEntries(R.array.notif_modes_entries);
			alert.setEntryValues(R.array.notif_modes_values);
			alerts.addPreference(alert);
			// The int is turned back into the string entry value, so the stored number must match
			// one of notif_modes_values for getEntry to give a summary; otherwise the summary is
			// null.
			alert.setValue(String.valueOf(prefs.getInt(ALERT_KEYS[i], 2)));
			alert.setSummary(alert.getEntry());
			alert.setOnPreferenceChangeListener(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ChadApplication.INSTANCE.setCurrentActivity(this);
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		// Cleared only if this is still the current activity, so an activity that became current
		// meanwhile is left in place.
		if (ChadApplication.INSTANCE.getCurrentActivity() == this) {
			ChadApplication.INSTANCE.setCurrentActivity(null);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (ChadApplication.INSTANCE.getSettingsActivity() == this) {
			ChadApplication.INSTANCE.setSettingsActivity(null);
		}
		super.onDestroy();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		ListPreference alert = (ListPreference) preference;
		// parseInt expects every value in notif_modes_values to be an integer string.
		prefs.edit().putInt(alert.getKey(), Integer.parseInt(newValue.toString())).commit();
		alert.setSummary(alert.getEntries()[alert.findIndexOfValue(newValue.toString())]);
		// The chat list redraws its mute icons
		sendBroadcast(new Intent(IntentConstants.CHAT_CHANGE_NOTIFICATIONS_RECEIVED));
		return true;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only this key triggers the media folder setup; any other changed preference is ignored
		// here.
		if ("show_image_gallery".equals(key)) {
			ChadApplication.configMediaFolders();
		}
	}
}
