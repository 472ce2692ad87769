/*
 * Removes the progress dialog and shows a long toast saying track info could not be obtained.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class TrackInfoErrorToast2 implements Runnable {

    final Audio63647 audio;

    TrackInfoErrorToast2(Audio63647 audio)
    {
        this.audio = audio;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
