/*
 * Cancelling the dialog interrupts the running track-info task and forgets both that task and the
 * pending item.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelTaskOnCancelAlt implements DialogInterface.OnCancelListener {
    final Audio63675 activity;
    CancelTaskOnCancelAlt(Audio63675 host) { activity = host; }
        
    public final void onCancel(DialogInterface dialog) {
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
            activity.trackInfoTask = null;
            activity.pendingTrackItem = null;
            // removeDialog discards dialog 3, so the next showDialog(3) rebuilds it.
            activity.removeDialog(3);
        }
    }
}
