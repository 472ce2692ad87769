/*
 * Failure path for track info: removes dialog 3 and shows the unable_to_get_track_info message as
 * a long toast, leaving the trackInfo fields unchanged.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class Audio63487TrackInfoToast implements Runnable {
    final Audio63487 activity;
    Audio63487TrackInfoToast(Audio63487 theActivity) { activity = theActivity; }
    
    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
