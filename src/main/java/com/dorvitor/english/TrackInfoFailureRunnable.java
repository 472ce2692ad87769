package com.dorvitor.english;

import android.widget.Toast;

/**
 * Removes the progress dialog and shows a toast when track info could not be retrieved.
 *
 */

final class TrackInfoFailureRunnable implements Runnable {

    final Audio63502 activity;

    TrackInfoFailureRunnable(Audio63502 ma) {
        activity = ma;
    }

    /**
     * Removes dialog 3 first, then reports the failure with a long toast. The track info fields
     * are not changed.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }
}
