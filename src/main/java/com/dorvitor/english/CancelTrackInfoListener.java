/*
 * When the dialog is cancelled during a track-info lookup, cancels trackInfoTask, clears it and
 * gettingTrackInfo, and removes dialog 3; with no task running, cancelling does nothing.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelTrackInfoListener implements DialogInterface.OnCancelListener {

    private final Audio63625 audio;

    CancelTrackInfoListener(Audio63625 audio2) { this.audio = audio2; }

    public void onCancel(DialogInterface dialog) {
        if (audio.trackInfoTask != null) {
            audio.trackInfoTask.cancel(true);
            audio.gettingTrackInfo = null;
            audio.trackInfoTask = null;
            audio.removeDialog(3);
        }
    }
}
