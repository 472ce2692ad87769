package com.dorvitor.english;

import android.widget.Toast;

/**
 * No track to look up: the progress dialog goes and a toast says the info can't be had.
 */
final class Audio63455ErrorToast implements Runnable {
    final Audio63455 activity;

    Audio63455ErrorToast(Audio63455 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
