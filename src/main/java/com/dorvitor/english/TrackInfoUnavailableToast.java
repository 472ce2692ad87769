/*
 * Removes dialog 3 from Audio63626 and shows the unable_to_get_track_info string as a long toast,
 * leaving the task and the info fields unchanged.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class TrackInfoUnavailableToast implements Runnable {
    final Audio63626 activity;

    TrackInfoUnavailableToast(Audio63626 audio63626) {
        this.activity = audio63626;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
