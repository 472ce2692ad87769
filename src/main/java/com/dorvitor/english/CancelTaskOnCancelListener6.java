/*
 * Runs when the dialog is cancelled. If an info task exists, it is cancelled with interruption
 * allowed, its pending item and task are cleared, and dialog 3 is removed. Otherwise nothing
 * happens.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelTaskOnCancelListener6 implements DialogInterface.OnCancelListener {
    final Audio63484 audio;

    CancelTaskOnCancelListener6(Audio63484 audio) {
        this.audio = audio;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (audio.infoTask != null) {
            audio.infoTask.cancel(true);
            audio.clearPendingItem();
            audio.clearInfoTask();
            audio.removeDialog(3);
        }
    }
}
