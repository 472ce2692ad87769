/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched; no track-info
 * fields or flags are touched.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class TrackInfoToastRunnable3 implements Runnable {

    final Audio63458 activity;

    TrackInfoToastRunnable3(Audio63458 activity) {
        this.activity = activity;
    }

    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
