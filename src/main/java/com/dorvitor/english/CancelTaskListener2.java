/*
 * When the attached dialog is cancelled, calls cancel(true) on any pending track-info task, then
 * clears the pending item and task reference and removes dialog 3.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelTaskListener2 implements DialogInterface.OnCancelListener {
    final Audio63628 activity;

    CancelTaskListener2(Audio63628 activity) {
        this.activity = activity;
    }

    public final void onCancel(DialogInterface dialog) {
        // With no task, cancelling does nothing.
        if(this.activity.trackInfoTask != null) {
            this.activity.trackInfoTask.cancel(true);
            Audio63628.clearPendingTrackItem(this.activity);
            Audio63628.clearTrackInfoTask(this.activity);
            this.activity.removeDialog(3);
        }

    }
}
