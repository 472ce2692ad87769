/*
 * On cancel of the dialog, cancels the pending info task with interruption allowed, clears the
 * task and item references and removes dialog 3; with no task pending it does nothing.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

/** Called when the loading dialog is cancelled. */
final class CancelTrackInfoOnCancelListener implements
    DialogInterface.OnCancelListener {

    final Audio63462 activity;

    CancelTrackInfoOnCancelListener(Audio63462 activity) {
        this.activity = activity;
    }

    public void onCancel(DialogInterface dialogInterface) {
        // Because the task is nulled on the first cancel, a repeated cancel does nothing.
        if (activity.pendingInfoTask != null) {
            activity.pendingInfoTask.cancel(true);
            activity.pendingInfoTask = null;
            activity.pendingItem = null;
            activity.removeDialog(3);
        }
    }
}
