/*
 * When the dialog it is attached to is cancelled, cancels the activity's running track-info task
 * with interruption, forgets that task and its item, then removes dialog 3; if no task is running
 * it does nothing.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

/** Cancels the in-flight metadata task when the progress dialog is cancelled. */
final class CancelTaskListenerV1 implements DialogInterface.OnCancelListener {
    final Audio63657 activity;

    CancelTaskListenerV1(Audio63657 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
            activity.trackInfoTask = null;
            activity.trackInfoItem = null;
            activity.removeDialog(3);
        }
    }
}
