/*
 * Cancelling Audio63634's progress dialog ends the pending track-info lookup.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Cancelling the "getting track info" dialog of Audio63634 stops the lookup.
 */
final class Audio63634CancelListener implements DialogInterface.OnCancelListener {

    final Audio63634 activity;

    Audio63634CancelListener(Audio63634 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // With no pending lookup nothing happens; otherwise the task is cancelled and its item and
        // task cleared before dialog 3 is removed.
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
            activity.trackInfoItem = null;
            activity.trackInfoTask = null;
            activity.removeDialog(3);
        }
    }

}
