/*
 * Sets the Audio63678 screen's showingTrackInfo back to false when the dialog it listens to is
 * cancelled; nothing else changes.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class ClearLoadingFlagOnCancelB implements DialogInterface.OnCancelListener {
    final Audio63678 audio;

    ClearLoadingFlagOnCancelB(Audio63678 audio63678) {
        this.audio = audio63678;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.audio.showingTrackInfo = false;
    }
}
