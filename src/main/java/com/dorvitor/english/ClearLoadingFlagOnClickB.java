/*
 * Whichever button was pressed, every click it receives sets the Audio63678 screen's
 * showingTrackInfo to false.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class ClearLoadingFlagOnClickB implements DialogInterface.OnClickListener {
    final Audio63678 audio;

    ClearLoadingFlagOnClickB(Audio63678 audio63678) {
        this.audio = audio63678;
    }

    @Override
    public final void onClick(DialogInterface dialog, int button) {
        this.audio.showingTrackInfo = false;
    }
}
