/*
 * Clears showingTrackInfo when any button of the attached dialog is pressed. The which argument is
 * ignored, so every button has the same effect.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class ResetFlagOnClickListener4 implements DialogInterface.OnClickListener {
    final Audio63484 audio;

    ResetFlagOnClickListener4(Audio63484 audio) {
        this.audio = audio;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        audio.showingTrackInfo = false;
    }
}
