package com.dorvitor.english;

import android.content.DialogInterface;

/** Resets a variable that indicates that the TrackInfo dialog is showing. */
final class AltResetFlagOnCancelListener implements DialogInterface.OnCancelListener {

    final Audio63464 activity;

    AltResetFlagOnCancelListener(Audio63464 activity) {
        this.activity = activity;
    }

    /**
     * Cancelling, for example with Back, must clear the flag too, not only a button press.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
