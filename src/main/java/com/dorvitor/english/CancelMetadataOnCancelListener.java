/*
 * When the dialog is cancelled while a metadata task exists, this interrupts the task, drops the
 * pending item and the task, and removes dialog 3. With no task, it does nothing.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelMetadataOnCancelListener implements DialogInterface.OnCancelListener {

    final Audio63498 activity;

    CancelMetadataOnCancelListener(final Audio63498 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {

        if (activity.trackInfoTask != null) {

            activity.trackInfoTask.cancel(true);

            // Cancel the fallback task as well.
            Audio63498.clearTrackInfoItem(activity);

            Audio63498.clearTrackInfoTask(activity);
            // removeDialog discards the managed dialog, so it is created anew the next time it is
            // shown.
            activity.removeDialog(3);
        }
    }

}
