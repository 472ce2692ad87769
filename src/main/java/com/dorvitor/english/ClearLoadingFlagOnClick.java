/*
 * A click on any button of the dialog it is attached to sets the Audio63677 screen's
 * showingTrackInfo to false; the button index is ignored.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class ClearLoadingFlagOnClick implements DialogInterface.OnClickListener {
    final Audio63677 audio;

    ClearLoadingFlagOnClick(Audio63677 audio63677) {
        this.audio = audio63677;
    }

    @Override
    public final void onClick(DialogInterface dialog, int button) {
        this.audio.showingTrackInfo = false;
    }
}
