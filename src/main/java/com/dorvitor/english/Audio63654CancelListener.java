/*
 * Cancels the activity's stored track info task, clears the stored item and task through static
 * helpers on Audio63654, then removes dialog 3.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Cancelling the "getting track info" dialog of Audio63654 stops the lookup.
 */
final class Audio63654CancelListener implements DialogInterface.OnCancelListener {

    final Audio63654 activity;

    Audio63654CancelListener(Audio63654 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // With no task stored, for example after an earlier cancel, nothing happens.
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
            Audio63654.clearTrackInfoItem(activity);
            Audio63654.clearTrackInfoTask(activity);
            activity.removeDialog(3);
        }
    }

}
