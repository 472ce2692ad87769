/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class ShowTrackErrorToast implements Runnable {
    private final Audio63500 audio;

    ShowTrackErrorToast(Audio63500 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
