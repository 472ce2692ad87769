/*
 * Closes progress dialog 3 and shows a long toast saying the track info could not be obtained; no
 * track info fields are touched.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class UnableToInfoToast implements Runnable {
    final Audio63635 activity;

    UnableToInfoToast(Audio63635 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
