/*
 * Lets the user abort a track-info lookup on Audio63642. Cancelling the attached dialog cancels
 * trackInfoTask, clears it and gettingTrackInfo, and removes dialog 3.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class AudioMetadataDialogCancelListener implements DialogInterface.OnCancelListener
{
    final Audio63642 audio;
    
    AudioMetadataDialogCancelListener(final Audio63642 audio) {
        this.audio = audio;
    }
    
    /**
     * Does nothing unless a lookup is pending. cancel(true) may interrupt the running task.
     */
    public final void onCancel(final DialogInterface dialogInterface) {
        if (this.audio.trackInfoTask != null) {
            this.audio.trackInfoTask.cancel(true);
            this.audio.trackInfoTask = null;
            this.audio.gettingTrackInfo = null;
            // removeDialog also drops the activity's managed dialog instance, so dialog 3 is built
            // fresh next time.
            this.audio.removeDialog(3);
        }
    }
}
