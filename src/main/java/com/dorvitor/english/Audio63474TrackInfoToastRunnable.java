/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class Audio63474TrackInfoToastRunnable implements Runnable {
    final Audio63474 activity;

    Audio63474TrackInfoToastRunnable(Audio63474 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
