/*
 * Handles a failed track info lookup. It removes progress dialog 3, then shows the
 * unable_to_get_track_info message as a long toast, using the activity as context.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class ToastTrackInfoFailureRunnable implements Runnable {
    final Audio63484 audio;

    ToastTrackInfoFailureRunnable(Audio63484 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        // Remove progress dialog and show error toast
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
