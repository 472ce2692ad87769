/*
 * Clears the screen's showingTrackInfo flag when its dialog is cancelled, so the info dialog no
 * longer counts as showing.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
    private final Audio63500 audio;

    DialogCancelListener(Audio63500 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        audio.showingTrackInfo = false;
    }
}
