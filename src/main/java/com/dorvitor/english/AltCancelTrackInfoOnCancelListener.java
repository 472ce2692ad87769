/*
 * When the dialog is cancelled, stops the running track info loader with interruption allowed,
 * clears the activity's loader and item references and removes dialog 3; with no loader set it
 * does nothing.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

/** Called when the loading dialog is cancelled. */
final class AltCancelTrackInfoOnCancelListener implements
    DialogInterface.OnCancelListener {

    final Audio63464 activity;

    AltCancelTrackInfoOnCancelListener(Audio63464 activity) {
        this.activity = activity;
    }

    public void onCancel(DialogInterface dialogInterface) {
        // A second cancel finds the loader already nulled and does nothing.
        if (activity.trackInfoLoader != null) {
            activity.trackInfoLoader.cancel(true);
            activity.trackInfoLoader = null;
            activity.trackInfoItem = null;
            activity.removeDialog(3);
        }
    }
}
