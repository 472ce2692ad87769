package com.dorvitor.english;

import android.widget.Toast;

/** Called when an error occurs while retrieving track metadata. */
final class AltTrackInfoErrorToast implements Runnable {

    final Audio63464 activity;

    AltTrackInfoErrorToast(Audio63464 activity) {
        this.activity = activity;
    }

    /**
     * Only the loading dialog is removed; the track info fields and showingTrackInfo stay
     * unchanged and no info dialog opens.
     */
    @Override
    public void run() {

        // Dismiss loading dialog
        activity.removeDialog(3);

        // Show a toast message
        Toast toast = Toast.makeText(
            activity,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG
        );
        toast.show();
    }
}
