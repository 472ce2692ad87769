/*
 * Drives the ringtone service in-process, one intent per test, and checks the result three ways:
 * the last broadcast it sent, the rows and settings it wrote through the content resolver, and the
 * bytes behind the saved sound URI. A copied asset must end up as the notification sound with
 * matching contents. A missing asset must end in an error broadcast with the ringtone setting
 * untouched.
 */
package com.dorvitor.english;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the service on the intent a screen sends for an asset track; returns its broadcasts. */
    private List<Intent> setAsset(String file, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM",
                new AudioItem(file, "Bell", "", TrackType.ASSET, "", "", ""));
        // The folder and file name together give the asset path, audio/sample1.wav, that the first
        // test compares against.
        intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", "audio");
        intent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", type);
        // Calling onHandleIntent directly runs the work on the test thread, so every broadcast and
        // write exists before the method returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // The list holds every broadcast the application has sent, so callers read its last entry
        // as the service's outcome.
        return shadowOf(app).getBroadcastIntents();
    }

    @Test
    public void anAssetTrackBecomesTheNotificationSound() throws Exception {
        List<Intent> sent = setAsset("sample1.wav", RingtoneManager.TYPE_NOTIFICATION);

        assertEquals("com.dorvitor.english.SetRingtoneService.RINGTONE_SET", sent.get(sent.size() - 1).getAction());
        ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Notifications/", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("sample1.wav", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        String sound = Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND);
        // Reading the URI stored in the setting back through the resolver proves the whole file
        // was copied, not just registered. It is compared byte for byte with the asset.
        try (InputStream copy = app.getContentResolver().openInputStream(Uri.parse(sound));
                InputStream asset = app.getAssets().open("audio/sample1.wav")) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void aMissingTrackBroadcastsTheErrorAndLeavesTheRingtone() {
        List<Intent> sent = setAsset("missing.wav", RingtoneManager.TYPE_RINGTONE);

        assertEquals("com.dorvitor.english.SetRingtoneService.ERROR", sent.get(sent.size() - 1).getAction());
        // Nothing sets this value earlier in the test, so null means the failed run wrote no
        // ringtone.
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }
}
