package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * When the progress dialog is cancelled, stops the running info task and clears the track info.
 */
final class CancelMetadataListener implements DialogInterface.OnCancelListener {

    final Audio63647 s;

    CancelMetadataListener(Audio63647 prdctn1)
    {
        s = prdctn1;
    }

    public void onCancel(DialogInterface dialog) {
        // With no task there is nothing to cancel, and the dialog is left open.
        if (s.infoTask != null) {
            // Cancel the task
            s.infoTask.cancel(true);

            s.infoTask = null;

            // Remove the dialog
            s.gettingTrackItem = null;
            s.removeDialog(3);
        }
    }

}
