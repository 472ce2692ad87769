package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * When the dialog is cancelled, interrupts and forgets infoTask, clears pendingInfoItem and
 * removes dialog 3.
 */
final class Audio63487CancelTaskListener implements DialogInterface.OnCancelListener {
    final Audio63487 activity;
    Audio63487CancelTaskListener(Audio63487 theActivity) { activity = theActivity; }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        // Without a running task nothing happens, and dialog 3 stays.
        if (activity.infoTask != null) { 
            activity.infoTask.cancel(true);
            activity.infoTask = null;
            activity.pendingInfoItem = null;
            activity.removeDialog(3);
        }
    }
}
