/*
 * Turns the setting's checkbox value into the analytics library's opt-out flag, applying it as
 * soon as the preference changes.
 */
package com.dorvitor.english;

import android.preference.Preference;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.google.analytics.tracking.android.GoogleAnalytics;

/* Applies the analytics opt-out setting as soon as 
 * the preference is changed.
 */
final class PreferenceChangeListener implements Preference.OnPreferenceChangeListener {
	private final SherlockPreferenceActivity preferenceActivity;
	
	PreferenceChangeListener(SherlockPreferenceActivity preferenceActivity) {
		this.preferenceActivity = preferenceActivity;
	}
	
	@Override
	public final boolean onPreferenceChange(Preference preference, 
		Object newValue) {
		// The cast assumes a Boolean value; a checked box (true) gives optedOut false, so tracking
		// stays on.
		boolean optedOut = (((Boolean)newValue).booleanValue() == false);
	    GoogleAnalytics.getInstance(preferenceActivity).setAppOptOut(optedOut);
	    // Returning true lets the preference store the new value.
	    return true;
	}
}
