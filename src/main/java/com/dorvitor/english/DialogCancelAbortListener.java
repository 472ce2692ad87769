package com.dorvitor.english;

import android.content.DialogInterface;

// Handles cancellation of the track info loading dialog
final class DialogCancelAbortListener implements DialogInterface.OnCancelListener {
    // References
    final Audio63659 audio;   // Audio activity reference

    DialogCancelAbortListener(Audio63659 activity) {
        audio = activity;
    }

    /**
     * Cancelling interrupts the running load task. If infoLoadTask is null, nothing else happens,
     * not even releasing the orientation lock or removing the dialog.
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
        // Abort the loading task
        if (audio.infoLoadTask != null) {
            audio.infoLoadTask.cancel(true);
            audio.infoLoadTask = null;

            // Make sure the orientation lock is disabled
            audio.pendingInfoItem = null;

            // Finally, remove the loading dialog
            audio.removeDialog(3);
        }
    }
}
