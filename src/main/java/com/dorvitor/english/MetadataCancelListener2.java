package com.dorvitor.english;

import android.content.DialogInterface;

final class MetadataCancelListener2 implements DialogInterface.OnCancelListener {

    final Audio63458 activity;

    MetadataCancelListener2(Audio63458 activity) {
        this.activity = activity;
    }

    public final void onCancel(DialogInterface dialog) {
        // Acts only while an info task exists. cancel(true) may interrupt it; then the task, the
        // pending item and dialog 3 are cleared.
        if (activity.infoTask != null) {
            activity.infoTask.cancel(true);
            activity.resetInfoState();
            activity.clearPendingItem();
            activity.removeDialog(3);
        }
    }
}
