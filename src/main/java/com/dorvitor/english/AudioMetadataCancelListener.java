/*
 * Lets the user abort a track-info lookup on Audio63639. Cancelling the attached dialog cancels
 * pendingInfoTask, clears it and pendingInfoItem, and removes dialog 3.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class AudioMetadataCancelListener implements DialogInterface.OnCancelListener
{
    final Audio63639 audio;
    
    AudioMetadataCancelListener(final Audio63639 audio) {
        this.audio = audio;
    }
    
    /**
     * Does nothing unless a lookup is pending. cancel(true) may interrupt the running task.
     */
    public final void onCancel(final DialogInterface dialogInterface) {
        if (this.audio.pendingInfoTask != null) {
            this.audio.pendingInfoTask.cancel(true);
            this.audio.pendingInfoTask = null;
            this.audio.pendingInfoItem = null;
            // removeDialog also drops the activity's managed dialog instance, so dialog 3 is built
            // fresh next time.
            this.audio.removeDialog(3);
        }
    }
}
