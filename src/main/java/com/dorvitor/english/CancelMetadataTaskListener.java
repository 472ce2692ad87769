/*
 * When the metadata progress dialog is cancelled, cancels the running info task, then clears the
 * pending item and task and removes dialog 3.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelMetadataTaskListener implements DialogInterface.OnCancelListener {
    final Audio63474 activity;

    CancelMetadataTaskListener(Audio63474 activity) {
        this.activity = activity;
    }

    public final void onCancel(DialogInterface dialog) {
        // After the task is cleared, a second cancel finds it null and does nothing.
        if (this.activity.infoTask != null) {
            this.activity.infoTask.cancel(true);
            this.activity.clearPendingItem();
            this.activity.clearInfoTask();
            this.activity.removeDialog(3);
        }
    }
}
