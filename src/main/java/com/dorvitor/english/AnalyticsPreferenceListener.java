/*
 * Handles an analytics preference toggle by inverting the Boolean new value, where true means
 * enabled, into the tracker's opt-out flag. Disabling logs its event before opting out, and
 * enabling logs its event after opting back in.
 */
package com.dorvitor.english;

import android.preference.Preference;

import com.google.analytics.tracking.android.GAServiceManager;

final class AnalyticsPreferenceListener implements Preference.OnPreferenceChangeListener {
	@Override
	public final boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean disable = !(Boolean)newValue;
		
		if (disable) {
			Analytics.trackEvent("Analytics", "Disabled in Prefs");
			GAServiceManager.getInstance().dispatchLocalHits();
		}
		
		AnalyticsTracker.getInstance().setOptOut(disable);
		
		if (!disable)
			Analytics.trackEvent("Analytics", "Enabled in Prefs");
		
		return true;
	}
}
