/*
 * When dialog 3 is cancelled while a track-info task is pending, cancels that task with
 * interruption, clears the task and pending item on Audio63664, then removes the dialog.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CacheSyncCancelListener implements DialogInterface.OnCancelListener {

    final Audio63664 audio;

    CacheSyncCancelListener(final Audio63664 audio) {
        this.audio = audio;
    }

    public final void onCancel(final DialogInterface dialogInterface) {
        if (audio.trackInfoTask != null) {
            audio.trackInfoTask.cancel(true);
            Audio63664.clearTrackInfoTask(audio);
            Audio63664.clearTrackInfoItem(audio);
            audio.removeDialog(3);
        }
    }
}
