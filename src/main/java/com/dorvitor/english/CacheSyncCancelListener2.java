/*
 * When dialog 3 is cancelled while an info task is pending, cancels that task with interruption,
 * clears the task and pending item on Audio63665, then removes the dialog.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CacheSyncCancelListener2 implements DialogInterface.OnCancelListener {

    final Audio63665 audio;

    CacheSyncCancelListener2(final Audio63665 audio) {
        this.audio = audio;
    }

    public final void onCancel(final DialogInterface dialogInterface) {
        if (audio.infoTask != null) {
            audio.infoTask.cancel(true);
            Audio63665.clearInfoTask(audio);
            Audio63665.clearPendingItem(audio);
            audio.removeDialog(3);
        }
    }
}
