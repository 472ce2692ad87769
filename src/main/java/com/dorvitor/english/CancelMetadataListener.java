/*
 * Cancels the running infoTask when its dialog is cancelled, then clears infoTask and
 * gettingTrackItem and removes the progress dialog; with no task, cancelling does nothing.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelMetadataListener implements DialogInterface.OnCancelListener {

    final Audio63647 activity;

    CancelMetadataListener(Audio63647 activity)
    {
        this.activity = activity;
    }

    public void onCancel(DialogInterface dialog) {
        if (activity.infoTask != null) {
            // Cancel the task
            activity.infoTask.cancel(true);

            activity.infoTask = null;

            // Remove the dialog
            activity.gettingTrackItem = null;
            activity.removeDialog(3);
        }
    }

}
