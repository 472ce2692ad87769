/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched; no track info
 * field is set and dialog 2 is not shown.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class TrackInfoFailToast implements Runnable {

    final Audio63660 activity;

    TrackInfoFailToast(final Audio63660 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }

}
