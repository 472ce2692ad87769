package com.dorvitor.english;

import android.content.DialogInterface;

final class AudioMetadataDialogCancelListener implements DialogInterface.OnCancelListener
{
    final Audio63642 audio;
    
    AudioMetadataDialogCancelListener(final Audio63642 audio) {
        this.audio = audio;
    }
    
    /**
     * Does nothing unless a lookup is pending. cancel(true) may interrupt the running task;
     * pendingInfoTask itself stays set.
     */
    public final void onCancel(final DialogInterface dialogInterface) {
        if (this.audio.pendingInfoTask != null) {
            this.audio.pendingInfoTask.cancel(true);
            Audio63642.access$5100(this.audio);
            Audio63642.access$4400(this.audio);
            this.audio.removeDialog(3);
        }
    }
}
