package com.dorvitor.english;

import android.content.DialogInterface;

final class TaskCancelListener implements DialogInterface.OnCancelListener {
    final Audio63635 activity;

    TaskCancelListener(Audio63635 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
            Audio63635.prepareTrackInfo(activity);
            Audio63635.clearTrackInfo(activity);
            activity.removeDialog(3);
        }
    }
}
