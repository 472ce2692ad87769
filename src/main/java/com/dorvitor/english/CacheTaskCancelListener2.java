package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Cancels the track info task when the progress dialog is cancelled.
 *
 */

final class CacheTaskCancelListener2 implements DialogInterface.OnCancelListener {

    final Audio63502 activity;

    CacheTaskCancelListener2(Audio63502 ma) {
        activity = ma;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // If the task still exists, cancel it and let go of it and of the pending item.
        if (activity.infoTask != null) {
            // Does nothing when infoTask is null. cancel(true) may interrupt the worker thread.
            // The task and the pending item are then cleared before dialog 3 is removed.
            activity.infoTask.cancel(true);
            Audio63502.clearInfoTask(activity);
            Audio63502.clearPendingItem(activity);
            activity.removeDialog(3);
        }
    }

}
