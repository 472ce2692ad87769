package com.dorvitor.english;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;

/**
 * Utility for analytics operations.
 *
 */
public final class Analytics {

   /**
    * Fixed switches: only the primary tracker is on. The secondary and third branches below run
    * only if these values are changed.
    */
   private static boolean analyticsEnabled = true;
   private static boolean secondaryTrackingEnabled = false;
   private static boolean thirdTrackingEnabled = false;

   /**
    * Set by initTrackers. Until then, sendEvent and setCustomDimension send nothing.
    */
   private static Context appContext;

   /**
    * Notifies the enabled trackers for the given activity.
    *
    * @param activity The caller.
    */
   static void startSession(final Activity activity) {
      if (analyticsEnabled) {
         EasyTracker.getInstance(activity).activityStop(activity);
      }

      if (secondaryTrackingEnabled) {
         AnalyticsTracker.getInstance().sendHeartbeat();
      }

      if (thirdTrackingEnabled) {
         final TertiaryTracker tracker = TertiaryTrackerHolder.tracker;
      }
   }

   /**
    * Tracks the user viewing a screen.
    *
    * @param activity The caller.
    * @param screenName The name of the screen.
    */
   static void trackScreen(final Activity activity, final String screenName) {
      if (analyticsEnabled) {
         EasyTracker.getInstance(activity).activityStart(activity);
      }

      if (secondaryTrackingEnabled) {
         AnalyticsTracker.getInstance().setScreenName(screenName);
      }

      if (thirdTrackingEnabled) {
         final TertiaryTracker tracker = TertiaryTrackerHolder.tracker;
      }
   }

   /**
    * Syncs the users' self-declared opt-in with library internals.
    *
    * @param caller The calling activity.
    */
   static void syncOptIn(final Context caller) {
      // Nothing is synced when every tracker is off. The library is given !optIn, the inverse of
      // the stored choice.
      if (isAnyTrackingEnabled()) {
         final boolean optIn = readOptIn(caller);

         // sync with library
         GoogleAnalytics.getInstance(caller).setAppOptOut(!optIn);
      }
   }

   /**
    * Saves the user's self-declared opt-in.
    *
    * @param caller The caller.
    * @param optIn The new opt-in value.
    */
   static void saveOptIn(final Context caller, final boolean optIn) {
      // A null context or null preferences leave the stored value unchanged. commit() writes
      // synchronously, and its result is ignored.
      if (caller != null) {
         final SharedPreferences sharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(caller);
         if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            // readOptIn and the checkbox looked up in addOptInPreference use this same key, so all
            // three must change together.
            editor.putBoolean("enable_analytics", optIn);
            editor.commit();
         }
      }
   }

   /**
    * Adds user opt-in/out preference to a preference activity.
    *
    * @param caller The calling activity.
    */
   static void addOptInPreference(final SherlockPreferenceActivity caller) {
      // With all tracking off, the opt-in checkbox is never added to the screen.
      if (isAnyTrackingEnabled()) {
         caller.addPreferencesFromResource(R.xml.analytics_prefs);
         final CheckBoxPreference preference =
            (CheckBoxPreference) caller.findPreference("enable_analytics");

         if (preference != null) {
            final SharedPreferences sharedPreferences =
               PreferenceManager.getDefaultSharedPreferences(caller);
            if (sharedPreferences != null) {
               // A preference holds only one change listener, so when secondary or third tracking
               // is on, this one is replaced below.
               preference.setOnPreferenceChangeListener(new PreferenceChangeListener(caller));

               if (secondaryTrackingEnabled) {
                  preference.setOnPreferenceChangeListener(new AnalyticsPreferenceListener());
               } else if (thirdTrackingEnabled) {
                  preference.setOnPreferenceChangeListener(new AnalyticsPreferenceListener2());
               }
            }
         }
      }
   }

   /**
    * Sets the "&cd" field on the tracker and sends a hit.
    *
    * @param value The value of the field.
    */
   static void setCustomDimension(final String value) {
      // Sends nothing before initTrackers has run or while primary tracking is off.
      if (analyticsEnabled && appContext != null) {
         final EasyTracker defaultTracker = EasyTracker.getInstance(appContext);

         defaultTracker.set("&cd", value);

         defaultTracker.send(MapBuilder.createAppView().build());
      }
   }

   /**
    * Tracks an event.
    *
    * @param category The event category.
    * @param action The event action.
    */
   static void trackEvent(final String category, final String action) {
      // The label is null. sendEvent and trackSecondaryEvent each check their own switch.
      sendEvent(category, action, null);
      trackSecondaryEvent(category, action, null);

      if (thirdTrackingEnabled) {
         final TertiaryTracker tracker = TertiaryTrackerHolder.tracker;
      }
   }

   /**
    * Tracks a new event.
    *
    * @param category Event category.
    * @param action Event action.
    * @param label Event label.
    */
   static void sendEvent(final String category, final String action, final String label) {
      if (analyticsEnabled && appContext != null) {
         EasyTracker.getInstance(appContext).send(
            MapBuilder.createEvent(
               // Event category (required)
               category,
               // Event action (required)
               action,
               // Event label
               label,
               // Event value
               null).build());
      }
   }

   /**
    * Returns whether any tracking is enabled
    *
    * @return Whether any analytics are enabled.
    */
   static boolean isAnyTrackingEnabled() {
      // True whenever analyticsEnabled is true, whatever the other two switches say.
      return analyticsEnabled || secondaryTrackingEnabled || thirdTrackingEnabled;
   }

   /**
    * Initialises the analytics tracking libraries.
    *
    * @param application The application.
    */
   static void initTrackers(final Context application) {
      // The context is kept in a static field for later calls, so pass the application context
      // rather than an activity.
      appContext = application;

      if (secondaryTrackingEnabled) {
         AnalyticsTracker.getInstance().initialize(application);
      }

      if (thirdTrackingEnabled) {
         final TertiaryTracker tracker = TertiaryTrackerHolder.tracker;
      }
   }

   /**
    * Tracks an event for a {@link AnalyticsTracker} library.
    *
    * @param category Event category.
    * @param action Event action.
    * @param label Event label.
    */
   static void trackSecondaryEvent(final String category, final String action, final String label) {
      if (secondaryTrackingEnabled) {
         AnalyticsTracker.getInstance();
         // Events are dropped while the tracker reports itself suppressed.
         if (!AnalyticsTracker.isSuppressed()) {
            AnalyticsTracker.getInstance().sendEvent(category, action, label, null);
         }
      }
   }

   /**
    * Returns the users' opt-in state as they declared it.
    *
    * @param caller The calling activity.
    * @return Whether the user has enabled analytics.
    */
   static boolean readOptIn(final Context caller) {
      // Returns false for a null context or missing preferences. If the key was never saved it
      // returns true, so users are opted in by default.
      boolean enabled = false;

      if (caller != null) {
         final SharedPreferences sharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(caller);
         if (sharedPreferences != null) {
            enabled = sharedPreferences.getBoolean("enable_analytics", true);
         }
      }

      return enabled;
   }
}
