/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message; the
 * track-info fields and flags are left unchanged.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class TrackInfoErrorToast5 implements Runnable {

    TrackInfoErrorToast5(Audio63669 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio63669 activity;
}
