package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Cancel listener for track info dialog.
 * 
 * Called when user dismisses the dialog (back button or outside tap).
 * 
 * Sets showingTrackInfo = false.
 */
final class DialogCancelListener11 implements DialogInterface.OnCancelListener {

    final Audio63495 activity;

    DialogCancelListener11(Audio63495 audio) {
        this.activity = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Clearing the flag on cancel as well as on click keeps it false however the dialog
        // closes.
        this.activity.showingTrackInfo = false;
    }
}
