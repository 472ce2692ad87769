package com.dorvitor.english;

import android.widget.Toast;

/** Removes the progress dialog and shows a toast that the track info is unavailable. */
final class UnableToGetInfoToastV2 implements Runnable {
    final Audio63658 activity;

    UnableToGetInfoToastV2(Audio63658 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Drops dialog 3 and shows the toast; the track-info fields and showingTrackInfo are left
        // unchanged.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
