package com.dorvitor.english;

import android.content.Context;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * The settings screen, opened from the common menu: the analytics opt-in. Its static reader gives
 * the screens their player settings.
 */
public class PodcastPreferences extends SherlockPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.addOptInPreference(this);
    }

    /**
     * STREAM is the only player type, so there is nothing else to choose.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
