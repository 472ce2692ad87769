/*
 * Clears showingTrackInfo on Audio63642 when any button of the attached dialog is pressed; the
 * which value is ignored, so every button acts the same.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class AudioDialogClickListener implements DialogInterface.OnClickListener
{
    final Audio63642 audio;
    
    AudioDialogClickListener(final Audio63642 audio) {
        this.audio = audio;
    }
    
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        this.audio.showingTrackInfo = false;
    }
}
