/*
 * When its dialog is cancelled while infoLoadTask is set, it cancels that task with interruption
 * allowed, clears it and pendingInfoItem, and removes dialog 3; otherwise it does nothing.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelTrackInfoTask implements DialogInterface.OnCancelListener {
    final Audio63677 audio;

    CancelTrackInfoTask(Audio63677 audio63677) {
        this.audio = audio63677;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (this.audio.infoLoadTask != null) {
            this.audio.infoLoadTask.cancel(true);
            this.audio.infoLoadTask = null;
            this.audio.pendingInfoItem = null;
            this.audio.removeDialog(3);
        }
    }
}
