/*
 * Cancels the activity's infoTask, interrupting it if it is running, then clears the pending info
 * and the task and removes progress dialog 3.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Cancelling the "getting track info" progress dialog cancels the running lookup.
 */
final class Audio63455CancelTaskListener implements DialogInterface.OnCancelListener {
    final Audio63455 activity;

    Audio63455CancelTaskListener(Audio63455 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // With no task set, as after a lookup has finished, a cancel does nothing.
        if (activity.infoTask != null) {
            activity.infoTask.cancel(true);
            Audio63455.clearPendingTrackInfo(activity);
            Audio63455.clearInfoTask(activity);
            activity.removeDialog(3);
        }
    }
}
