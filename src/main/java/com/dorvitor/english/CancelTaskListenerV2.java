/*
 * When the dialog it is attached to is cancelled, cancels the activity's running track-info task
 * with interruption, forgets that task and its pending item, then removes dialog 3; if no task is
 * running it does nothing.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

/** Cancels the in-flight metadata task when the progress dialog is cancelled. */
final class CancelTaskListenerV2 implements DialogInterface.OnCancelListener {
    final Audio63658 activity;

    CancelTaskListenerV2(Audio63658 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
            activity.trackInfoTask = null;
            activity.pendingTrackInfoItem = null;
            activity.removeDialog(3);
        }
    }
}
