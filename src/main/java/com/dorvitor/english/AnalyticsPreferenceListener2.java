/*
 * Handles the analytics preference switch: a false new value opts the app out of Google Analytics,
 * a true one opts it back in, and returning true always lets the preference keep the value.
 */
package com.dorvitor.english;

import android.preference.Preference;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;

final class AnalyticsPreferenceListener2
    implements android.preference.Preference.OnPreferenceChangeListener
{

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue)
    {
        boolean disabled;
        if(!((Boolean)newValue).booleanValue())
            disabled = true;
        else
            disabled = false;
        // The disable event is logged and flushed before opt-out, and the enable event only after
        // opt-out is lifted, so each is still recorded.
        if(disabled)
        {
            Analytics.trackEvent("Analytics", "Disabled in Prefs");
            GAServiceManager.getInstance().dispatchLocalHits();
        }
        NonInstantiableUtil defaults = SingletonHolder.defaults;
        GoogleAnalytics.getInstance(preference.getContext()).setAppOptOut(disabled);
        if(!disabled)
            Analytics.trackEvent("Analytics", "Enabled in Prefs");
        return true;
    }

    AnalyticsPreferenceListener2()
    {
    }
}
