/*
 * Clears showingTrackInfo whenever the dialog this listener is attached to is cancelled, for
 * example with the back key.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class ResetFlagOnCancelListenerAlt implements DialogInterface.OnCancelListener {
    final Audio63485 audio;

    ResetFlagOnCancelListenerAlt(Audio63485 audio) {
        this.audio = audio;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        audio.showingTrackInfo = false;
    }
}
