/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained; the screen's
 * other fields are untouched.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class ToastTrackInfoError implements Runnable {
    final Audio63677 audio;

    ToastTrackInfoError(Audio63677 audio63677) {
        this.audio = audio63677;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
