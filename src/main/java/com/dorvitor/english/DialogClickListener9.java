package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Click listener for track info dialog button.
 * 
 * Sets showingTrackInfo = false.
 */
final class DialogClickListener9 implements DialogInterface.OnClickListener {

    final Audio63495 activity;

    DialogClickListener9(Audio63495 audio) {
        this.activity = audio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The which argument is ignored, so every button clears showingTrackInfo.
        this.activity.showingTrackInfo = false;
    }
}
