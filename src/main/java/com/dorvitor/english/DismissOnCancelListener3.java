/*
 * When its dialog is cancelled, sets the activity's showingTrackInfo to false, so track info is no
 * longer marked as shown.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DismissOnCancelListener3 implements DialogInterface.OnCancelListener {

    final Audio63647 audio;

    DismissOnCancelListener3(Audio63647 audio)
    {
        this.audio = audio;
    }

    public void onCancel(DialogInterface dialog) {
        audio.showingTrackInfo = false;
    }

}
