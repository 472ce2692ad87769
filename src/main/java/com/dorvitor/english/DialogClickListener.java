/*
 * Clears showingTrackInfo on any click in its dialog, whichever button the which argument reports.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {
    private final Audio63500 audio;

    DialogClickListener(Audio63500 audio) {
        this.audio = audio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        audio.showingTrackInfo = false;
    }
}
