/*
 * Any button click on its dialog sets showingTrackInfo to false; which button was pressed is
 * ignored.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DismissOnClickListener4 implements DialogInterface.OnClickListener {

    final Audio63647 audio;

    DismissOnClickListener4(Audio63647 audio)
    {
        this.audio = audio;
    }

    public void onClick(DialogInterface dialog, int which) {
        audio.showingTrackInfo = false;
    }

}
