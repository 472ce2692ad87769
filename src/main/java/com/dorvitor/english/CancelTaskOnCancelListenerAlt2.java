/*
 * Runs when the dialog is cancelled. If trackInfoTask exists, it is cancelled with interruption
 * allowed, it and pendingTrackInfoItem are set to null, and dialog 3 is removed. Without a task,
 * nothing happens.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelTaskOnCancelListenerAlt2 implements DialogInterface.OnCancelListener {
    final Audio63485 audio;

    CancelTaskOnCancelListenerAlt2(Audio63485 audio) {
        this.audio = audio;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (audio.trackInfoTask != null) {
            audio.trackInfoTask.cancel(true);
            audio.trackInfoTask = null;
            audio.pendingTrackInfoItem = null;
            audio.removeDialog(3);
        }
    }
}
