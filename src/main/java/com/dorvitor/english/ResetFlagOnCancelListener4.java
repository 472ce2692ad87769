package com.dorvitor.english;

import android.content.DialogInterface;

/** Resets a variable that indicates that the TrackInfo dialog is showing. */
final class ResetFlagOnCancelListener4 implements DialogInterface.OnCancelListener {

    final Audio63462 activity;

    ResetFlagOnCancelListener4(Audio63462 activity) {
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
