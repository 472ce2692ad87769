package com.dorvitor.english;

import android.content.DialogInterface;

// Used to handle dialog cancellation
final class DialogCancelListener5 implements DialogInterface.OnCancelListener {
    // References
    final Audio63659 audio;   // Audio activity reference

    DialogCancelListener5(Audio63659 activity) {
        audio = activity;
    }

    /**
     * Cancelling clears showingTrackInfo the same way a button click does.
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
        audio.showingTrackInfo = false;
    }
}
