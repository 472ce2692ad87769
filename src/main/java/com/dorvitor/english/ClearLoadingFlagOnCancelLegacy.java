/*
 * When its dialog is cancelled, the only change is that the Audio63452 screen's showingTrackInfo
 * flag is set to false.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class ClearLoadingFlagOnCancelLegacy implements DialogInterface.OnCancelListener {
    final Audio63452 audio;

    ClearLoadingFlagOnCancelLegacy(Audio63452 audio63452) {
        this.audio = audio63452;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.audio.showingTrackInfo = false;
    }
}
