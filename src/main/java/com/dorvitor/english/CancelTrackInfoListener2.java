/*
 * Cancels the running track-info task with interruption, clears the pending item, and removes
 * dialog 3; when no task is running, cancelling does nothing.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Cancel listener for canceling track info fetch.
 * Captures activity reference.
 */
final class CancelTrackInfoListener2 implements DialogInterface.OnCancelListener {
    final Audio63676 activity;
    
    CancelTrackInfoListener2(Audio63676 act) {
        activity = act;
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
}
