/*
 * Removes dialog 3 and shows a long toast that track info is unavailable; trackInfoTask and the
 * other fields stay as they were.
 */
package com.dorvitor.english;

import android.widget.Toast;

class TrackInfoToastTask implements Runnable {

    final Audio63625 audio;

    TrackInfoToastTask(Audio63625 audioObj) {
        this.audio = audioObj;
    }

    public void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
