/*
 * Clears showingTrackInfo when the attached dialog is cancelled, so Audio63625 stops treating
 * track info as shown.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DismissOnCancelListener implements DialogInterface.OnCancelListener {

    private final Audio63625 audio;

    DismissOnCancelListener(Audio63625 audio2) {
        this.audio = audio2;
    }

    public void onCancel(DialogInterface dialog) {
        audio.showingTrackInfo = false;
    }
}
