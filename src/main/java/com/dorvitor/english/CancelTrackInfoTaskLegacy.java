/*
 * Cancelling its dialog stops a pending infoTask with interruption allowed, clears infoTask and
 * pendingInfoItem, and removes dialog 3; a cancel with no task pending has no effect.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelTrackInfoTaskLegacy implements DialogInterface.OnCancelListener {
    final Audio63678 audio;

    CancelTrackInfoTaskLegacy(Audio63678 audio63678) {
        this.audio = audio63678;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (this.audio.infoTask != null) {
            this.audio.infoTask.cancel(true);
            this.audio.infoTask = null;
            this.audio.pendingInfoItem = null;
            this.audio.removeDialog(3);
        }
    }
}
