package com.dorvitor.english;

import android.widget.Toast;

/**
 * Tells that the track info of Audio63654 can't be had (posted, as the "getting track info"
 * dialog is being shown).
 */
final class Audio63654TrackInfoToast implements Runnable {

    final Audio63654 activity;

    Audio63654TrackInfoToast(Audio63654 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
