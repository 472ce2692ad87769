package com.dorvitor.english;

import android.widget.Toast;

// This runnable is used to inform user of a retrieval error.
final class TrackInfoFailureToast implements Runnable {

    final Audio63498 activity;

    TrackInfoFailureToast(final Audio63498 activity) {
        this.activity = activity;
    }

    /**
     * Removes dialog 3 but, unlike the other paths, does not show the info dialog.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
