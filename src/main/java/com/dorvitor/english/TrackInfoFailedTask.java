/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained; no track-info
 * fields are changed.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
    final Audio63673 activity;
    TrackInfoFailedTask(Audio63673 host) { activity = host; }
        
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
