/*
 * Builds a share chooser on a plain activity for a text intent with two registered targets, then
 * follows the user's path. The first target shows as the default button, the overflow popup lists
 * the rest, and clicking a row starts that target with the intent's text. Afterwards the picked
 * target must have become the chooser's default.
 */
package com.dorvitor.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The share item's chooser, opened on a text intent, starts the target picked from its list. */
@RunWith(RobolectricTestRunner.class)
public class ShareChooserTest {

    /**
     * Builds a resolver entry whose activity class is the package name plus .Share, which is the
     * component the test later expects to be started.
     */
    private static ResolveInfo target(String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Share";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.nonLocalizedLabel = label;
        return info;
    }

    @Test
    public void aTargetPickedFromTheChooserGetsTheTextAndBecomesTheDefault() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Listening to Lesson 1");
        // Mail is registered before Notes, so with no recorded choices Mail is the default and
        // Notes lands in the popup.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(share, target("com.example.mail", "Mail"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(share, target("com.example.notes", "Notes"));

        // ABS hands the provider the action bar's widget theme, Theme.Sherlock.
        ShareActionProvider provider = new ShareActionProvider(new ContextThemeWrapper(activity, R.style.Theme_Sherlock));
        // A fresh file name per run means no choices recorded by earlier runs change which target
        // is the default.
        provider.setShareHistoryFileName("share_test_" + System.nanoTime() + ".xml");
        provider.setShareIntent(share);
        ActivityChooserView chooser = (ActivityChooserView) provider.onCreateActionView();
        activity.setContentView(chooser);
        // Idling the main looper runs the work the view posted while attaching, before its state
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The first target is the default button; the popup lists the others.
        assertEquals(View.VISIBLE, chooser.defaultActivityButton.getVisibility());

        chooser.expandActivityOverflowButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(chooser.isShowingPopup());
        ListView list = chooser.getListPopupWindow().getListView();
        // One row, not two: the default target sits on its own button, so the popup lists only
        // Notes.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Notes", ((TextView) row.findViewById(R.id.abs__title)).getText().toString());

        list.performItemClick(row, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // The started intent carries the share intent's text extra but is addressed to the clicked
        // target's component.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.notes", "com.example.notes.Share"), started.getComponent());
        assertEquals("Listening to Lesson 1", started.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("com.example.notes", chooser.adapter.getDefaultActivity().activityInfo.packageName);
    }
}
