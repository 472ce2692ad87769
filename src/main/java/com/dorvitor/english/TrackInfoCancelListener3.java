/*
 * On cancel, acts only while a track-info task is pending: it cancels the task with cancel(true),
 * forgets the task and the pending item and removes dialog 3.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class TrackInfoCancelListener3 implements android.content.DialogInterface.OnCancelListener {

    TrackInfoCancelListener3(Audio63669 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
            activity.trackInfoTask = null;
            activity.pendingTrackItem = null;
            activity.removeDialog(3);
        }
    }

    final Audio63669 activity;
}
