package com.dorvitor.english;

import android.widget.Toast;

/**
 * Runnable shown when track info could not be obtained.
 * 
 * 1. Removes progress dialog
 * 2. Shows an error toast
 */
final class UnableToGetInfoRunnable12 implements Runnable {

    final Audio63495 activity;

    UnableToGetInfoRunnable12(Audio63495 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // No info dialog is shown on this path.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
