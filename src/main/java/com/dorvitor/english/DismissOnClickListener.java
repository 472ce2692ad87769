/*
 * Clears showingTrackInfo on any button click of the attached dialog; which button was pressed is
 * ignored.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DismissOnClickListener implements DialogInterface.OnClickListener {

    final Audio63625 audio;

    DismissOnClickListener(Audio63625 audioObj) {
        this.audio = audioObj;
    }

    public void onClick(DialogInterface dialog, int which) {
        audio.showingTrackInfo = false;
    }
}
