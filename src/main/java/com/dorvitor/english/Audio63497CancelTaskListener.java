/*
 * When the user cancels progress dialog 3 while a lookup runs, the task is interrupted and the
 * pending track and task references are cleared.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Cancelling the "getting track info" progress dialog cancels the running lookup.
 */
final class Audio63497CancelTaskListener implements DialogInterface.OnCancelListener {
    final Audio63497 activity;

    Audio63497CancelTaskListener(Audio63497 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (activity.infoTask != null) {
            activity.infoTask.cancel(true);
            Audio63497.clearPendingItem(activity);
            Audio63497.clearInfoTask(activity);
            // Removing rather than dismissing drops the cached dialog, so the next showDialog(3)
            // builds it anew.
            activity.removeDialog(3);
        }
    }
}
