/*
 * Clears showingTrackInfo on Audio63642 when the attached dialog is cancelled, for example with
 * back, so the info no longer counts as shown.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class AudioDialogCancelListener implements DialogInterface.OnCancelListener
{
    final Audio63642 audio;
    
    AudioDialogCancelListener(final Audio63642 audio) {
        this.audio = audio;
    }
    
    public final void onCancel(final DialogInterface dialogInterface) {
        this.audio.showingTrackInfo = false;
    }
}
