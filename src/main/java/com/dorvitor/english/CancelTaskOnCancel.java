/*
 * When the dialog is cancelled while a track-info lookup is running, the lookup is interrupted and
 * its task and item are cleared.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelTaskOnCancel implements DialogInterface.OnCancelListener {
    final Audio63673 activity;
    CancelTaskOnCancel(Audio63673 host) { activity = host; }
        
    public final void onCancel(DialogInterface dialog) {
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
            activity.clearTrackInfoItem();
            activity.clearTrackInfoTask();
            // removeDialog discards dialog 3, so a later showDialog(3) builds it afresh.
            activity.removeDialog(3);
        }
    }
}
