/*
 * Stops a running track info lookup when its progress dialog is cancelled, and clears the
 * activity's pending item and task.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Cancelling the "getting track info" progress dialog cancels the running lookup.
 */
final class Audio63492CancelTaskListener implements DialogInterface.OnCancelListener {
    final Audio63492 activity;

    Audio63492CancelTaskListener(Audio63492 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Nothing is cleared while no lookup runs.
        if (activity.infoTask != null) {
            activity.infoTask.cancel(true);
            activity.clearPendingItem();
            activity.clearTrackInfoTask();
            activity.removeDialog(3);
        }
    }
}
