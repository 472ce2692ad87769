package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Cancels the track info task when the progress dialog is cancelled.
 *
 */

final class CacheTaskCancelListener implements DialogInterface.OnCancelListener {

    final Audio63501 activity;

    CacheTaskCancelListener(Audio63501 ma) {
        activity = ma;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // If the task still exists, cancel it and reset the track info.
        if (activity.infoTask != null) {
            // Does nothing when infoTask is null. cancel(true) may interrupt the worker thread.
            // Track info is then refreshed and reset before dialog 3 is removed.
            activity.infoTask.cancel(true);
            activity.trackInfoItem = null;
            activity.infoTask = null;
            activity.removeDialog(3);
        }
    }

}
