/*
 * Clears showingTrackInfo when any button of the attached dialog is pressed. The which argument is
 * ignored, so every button has the same effect.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class ResetFlagOnClickListenerAlt implements DialogInterface.OnClickListener {
    final Audio63485 audio;

    ResetFlagOnClickListenerAlt(Audio63485 audio) {
        this.audio = audio;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        audio.showingTrackInfo = false;
    }
}
