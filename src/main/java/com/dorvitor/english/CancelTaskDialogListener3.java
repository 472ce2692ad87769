package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Listener for progress dialog cancellation while track info is loading.
 * 
 * If a track info task exists:
 *   1. Cancel trackInfoTask
 *   2. Reset track info dialog and track info state
 *   3. Remove the progress dialog
 */
final class CancelTaskDialogListener3 implements DialogInterface.OnCancelListener {

    final Audio63495 activity;

    CancelTaskDialogListener3(Audio63495 audio) {
        this.activity = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // With no task, this listener does nothing, and the progress dialog is not removed here.
        if (this.activity.trackInfoTask != null) {
            // Passing true lets cancel interrupt the worker thread if it is running.
            this.activity.trackInfoTask.cancel(true);
            Audio63495.clearTrackInfoTask(this.activity);
            Audio63495.clearTrackInfoItem(this.activity);
            this.activity.removeDialog(3);
        }
    }
}
