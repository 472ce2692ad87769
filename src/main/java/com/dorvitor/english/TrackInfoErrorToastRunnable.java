package com.dorvitor.english;

import android.widget.Toast;

/**
 * Runnable for showing error toast when track info fails.
 * Captures activity reference.
 */
final class TrackInfoErrorToastRunnable implements Runnable {
    final Audio63676 activity;
    
    TrackInfoErrorToastRunnable(Audio63676 act) {
        activity = act;
    }
    
    @Override
    public final void run() {
        // The dialog is removed before the toast, so a failed lookup leaves dialog 3 closed.
        activity.removeDialog(3);
        Toast.makeText(
                activity,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
