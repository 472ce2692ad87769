/*
 * When the progress dialog is cancelled, this cancels the running track info task with
 * interruption, clears the pending item and the task reference, and removes dialog 3.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class TaskCancelListener implements DialogInterface.OnCancelListener {
    final Audio63635 activity;

    TaskCancelListener(Audio63635 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // With no task in flight the cancel does nothing, and dialog 3 is not removed here.
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
            activity.pendingTrackInfoItem = null;
            activity.trackInfoTask = null;
            activity.removeDialog(3);
        }
    }
}
