package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Click listener for track info dialog button.
 * 
 * Sets showingTrackInfo = false.
 */
final class DialogClickListener9 implements DialogInterface.OnClickListener {

    final AudioPlayerTwo activity;

    DialogClickListener9(AudioPlayerTwo audio) {
        this.activity = audio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The which argument is ignored, so every button clears showingTrackInfo.
        this.activity.showingTrackInfo = false;
    }
}
