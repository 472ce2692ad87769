/*
 * When the dialog is cancelled, stops Audio63626's running track-info task with interruption,
 * clears the pending item and the task, and removes dialog 3; if no task is running, nothing
 * happens.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelTrackInfoTaskListener implements DialogInterface.OnCancelListener {
    final Audio63626 activity;

    CancelTrackInfoTaskListener(Audio63626 audio63626) {
        this.activity = audio63626;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (this.activity.trackInfoTask != null) {
            this.activity.trackInfoTask.cancel(true);
            this.activity.clearTrackInfoItem();
            this.activity.clearTrackInfoTask();
            this.activity.removeDialog(3);
        }
    }
}
