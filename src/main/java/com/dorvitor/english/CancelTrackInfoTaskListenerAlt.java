/*
 * Cancel handler for Audio63627: if a track-info task is running, it is cancelled with
 * interruption, the pending item and task fields are nulled and dialog 3 is removed; otherwise the
 * cancel is ignored.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelTrackInfoTaskListenerAlt implements DialogInterface.OnCancelListener {
    final Audio63627 activity;

    CancelTrackInfoTaskListenerAlt(Audio63627 audio63627) {
        this.activity = audio63627;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (this.activity.trackInfoTask != null) {
            this.activity.trackInfoTask.cancel(true);
            this.activity.pendingTrackItem = null;
            this.activity.trackInfoTask = null;
            this.activity.removeDialog(3);
        }
    }
}
