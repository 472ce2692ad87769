/*
 * Closes dialog 3 on the Audio63678 screen and shows the unable_to_get_track_info message as a
 * long toast.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class ToastTrackInfoErrorLegacy implements Runnable {
    final Audio63678 audio;

    ToastTrackInfoErrorLegacy(Audio63678 audio63678) {
        this.audio = audio63678;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
