/*
 * Removes dialog 3 and shows the unable_to_get_track_info string in a long toast, leaving every
 * track-info field unchanged.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    final Audio63628 activity;

    UnableToGetInfoRunnable(Audio63628 activity) {
        this.activity = activity;
    }

    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
