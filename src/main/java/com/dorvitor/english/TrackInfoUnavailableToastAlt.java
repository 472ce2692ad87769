/*
 * For Audio63627, closes dialog 3 and shows the unable_to_get_track_info message as a long toast,
 * leaving the task and the info fields untouched.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class TrackInfoUnavailableToastAlt implements Runnable {
    final Audio63627 activity;

    TrackInfoUnavailableToastAlt(Audio63627 audio63627) {
        this.activity = audio63627;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
