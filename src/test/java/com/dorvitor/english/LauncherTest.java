/*
 * Robolectric tests of AudioLauncher's agreement dialog. The dialog appears only for a
 * MAIN/LAUNCHER start and only until it is accepted, which is stored as accepted_eula in the
 * default shared preferences. Declining the agreement finishes the launcher and stores nothing.
 * Each test presses a dialog button, then idles the main looper so that the click's work has run
 * before the checks.
 */
package com.dorvitor.english;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private static ActivityController<AudioLauncher> launch() {
        // A MAIN intent with the LAUNCHER category, as a home-screen start sends;
        // anotherIntentShowsNoAgreement shows that a plain intent skips the dialog.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(AudioLauncher.class, intent).setup();
    }

    @Test
    public void firstStartShowsTheAgreementAndAcceptingKeepsItAway() {
        AudioLauncher launcher = launch().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // The positive button accepts; the launcher must store accepted_eula and stay open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(launcher)
                .getBoolean("accepted_eula", false));
        assertFalse(launcher.isFinishing());

        // The shadow's dialog record is reset so that a dialog shown by the second launch would be
        // seen; none is expected once the agreement is stored.
        ShadowDialog.reset();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void decliningTheAgreementFinishesTheLauncher() {
        AudioLauncher launcher = launch().get();
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After the negative button the launcher must be finishing, and accepted_eula must still
        // read false.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(launcher.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(launcher)
                .getBoolean("accepted_eula", false));
    }

    @Test
    public void anotherIntentShowsNoAgreement() {
        Robolectric.buildActivity(AudioLauncher.class, new Intent()).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
