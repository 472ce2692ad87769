/*
 * Removes dialog 3 on Audio63665 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class TrackInfoToastRunnable2 implements Runnable {

    final Audio63665 audio;

    TrackInfoToastRunnable2(final Audio63665 audio) {
        this.audio = audio;
    }

    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
