/*
 * When its dialog is cancelled and a track-info task exists, it cancels the task, clears the task
 * and pending track, and removes dialog 3. With no task it does nothing.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelTaskListener implements DialogInterface.OnCancelListener {
    private final Audio63500 audio;

    CancelTaskListener(Audio63500 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (audio.trackInfoTask != null) {
            audio.trackInfoTask.cancel(true);
            audio.pendingTrackItem = null;
            audio.trackInfoTask = null;
            audio.removeDialog(3);
        }
    }
}
