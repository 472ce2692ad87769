/*
 * When its dialog is cancelled, sets the activity's showingTrackInfo to false, so track info is no
 * longer marked as shown.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DismissOnCancelListenerAlt implements DialogInterface.OnCancelListener {

    final Audio63648 audio;

    DismissOnCancelListenerAlt(Audio63648 audio)
    {
        this.audio = audio;
    }

    public void onCancel(DialogInterface dialog) {
        audio.showingTrackInfo = false;
    }

}
