/*
 * Cancelling the dialog it is attached to sets the Audio63677 screen's showingTrackInfo to false
 * and does nothing else.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class ClearLoadingFlagOnCancel implements DialogInterface.OnCancelListener {
    final Audio63677 audio;

    ClearLoadingFlagOnCancel(Audio63677 audio63677) {
        this.audio = audio63677;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.audio.showingTrackInfo = false;
    }
}
