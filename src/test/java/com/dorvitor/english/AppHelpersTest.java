/*
 * Robolectric tests of the screens' shared helpers: the action bar's Up and Settings items, the
 * analytics opt-in switch, and the color and time formats. Each test builds a screen with
 * Robolectric and reads the intents its shadow records, so every check follows what a tap actually
 * starts.
 */
package com.dorvitor.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.preference.CheckBoxPreference;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.google.analytics.tracking.android.GoogleAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppHelpersTest {

    /**
     * Builds a menu item with only its id set, plus a blank title and zero group and order, for
     * handleMenuItem to act on.
     */
    private static ActionMenuItem item(Activity activity, int id) {
        return new ActionMenuItem(activity, 0, id, 0, 0, "");
    }

    @Test
    public void upGoesToTheDeclaredParentTheLauncher() {
        // AppScreen's parent is registered in the shadow package manager before the screen is
        // built, so the Up check finds AudioLauncher as the declared parent.
        ActivityInfo info = new ActivityInfo();
        info.packageName = RuntimeEnvironment.getApplication().getPackageName();
        info.name = AppScreen.class.getName();
        info.parentActivityName = AudioLauncher.class.getName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
        Activity screen = Robolectric.buildActivity(AppScreen.class).setup().get();

        assertTrue(new HomeAsUpHelper().shouldUseHomeAsUp(screen, "none"));
        assertTrue(ActionBarHelper.handleMenuItem(screen, item(screen, android.R.id.home)));

        // Up is expected to start AudioLauncher with FLAG_ACTIVITY_CLEAR_TOP set and to finish the
        // current screen.
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(new ComponentName(screen, AudioLauncher.class), up.getComponent());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void settingsTurnAnalyticsOffThroughTheOptInSwitch() {
        Activity screen = Robolectric.buildActivity(AppScreen.class).setup().get();
        assertTrue(ActionBarHelper.handleMenuItem(screen, item(screen, R.id.settings)));
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), open.getComponent().getClassName());

        // The intent the Settings item started is reused to build PodcastPreferences, as the real
        // start would.
        PodcastPreferences settings =
                Robolectric.buildActivity(PodcastPreferences.class, open).setup().get();
        CheckBoxPreference optIn = (CheckBoxPreference) settings.findPreference("enable_analytics");
        // The switch starts checked; one click must uncheck it, store the opt-out and set the
        // Google Analytics app opt-out.
        assertTrue(optIn.isChecked());
        optIn.performClick(settings.getPreferenceScreen());

        assertFalse(optIn.isChecked());
        assertFalse(Analytics.readOptIn(settings));
        assertTrue(GoogleAnalytics.getInstance(settings).getAppOptOut());

        // The listener that takes over the switch when the third tracker is on applies it too.
        assertTrue(new AnalyticsPreferenceListener2().onPreferenceChange(optIn, Boolean.TRUE));
        assertFalse(GoogleAnalytics.getInstance(settings).getAppOptOut());
    }

    @Test
    public void colorsAndTimesAreParsedAsTheScreensWriteThem() {
        // Six hex digits get full alpha 0xff; eight digits keep their own alpha, and upper case
        // parses the same.
        assertEquals(0xffbebebe, ColorParser.parse("#bebebe"));
        assertEquals(0x80bebebe, ColorParser.parse("#80BEBEBE"));
        try {
            // A non-hex digit must throw IllegalArgumentException; reaching fail() means it
            // parsed.
            ColorParser.parse("#bebebg");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // 65999 ms truncates to 65 s, which is 1 minute and 05 seconds.
        assertEquals("1:05", TimeFormatter.format(65999));
    }
}
