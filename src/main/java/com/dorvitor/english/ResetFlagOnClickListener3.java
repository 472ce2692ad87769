package com.dorvitor.english;

import android.content.DialogInterface;

/** Resets a variable that indicates that the TrackInfo dialog is showing. */
final class ResetFlagOnClickListener3 implements DialogInterface.OnClickListener {

    final Audio63462 activity;

    ResetFlagOnClickListener3(Audio63462 activity) {
        this.activity = activity;
    }

    /**
     * Any button clears the flag; which is ignored, so every button behaves alike.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
