package com.dorvitor.english;

import android.widget.Toast;

// Used to indicate that track information could not be loaded
final class TrackInfoUnavailableRunnable implements Runnable {
    // References
    final Audio63659 audio;   // Audio activity reference

    TrackInfoUnavailableRunnable(Audio63659 audioReference) {
        audio = audioReference;
    }

    /**
     * Only drops the loading dialog and shows a toast. The orientation lock and showingTrackInfo
     * are left unchanged.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
