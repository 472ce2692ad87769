/*
 * Does the same job for Audio63475. It cancels infoLoadTask, then nulls that task and pendingItem
 * directly on the activity before removing dialog 3.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelMetadataTaskListenerSecondary implements DialogInterface.OnCancelListener {
    final Audio63475 activity;

    CancelMetadataTaskListenerSecondary(Audio63475 activity) {
        this.activity = activity;
    }

    public final void onCancel(DialogInterface dialog) {
        // The null check makes a later cancel do nothing once the task has been cleared here or by
        // a metadata callback.
        if (this.activity.infoLoadTask != null) {
            this.activity.infoLoadTask.cancel(true);
            this.activity.infoLoadTask = null;
            this.activity.pendingItem = null;
            this.activity.removeDialog(3);
        }
    }
}
