package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Closing the track info dialog of Audio63654, by its button or by cancelling it, ends its
 * showing.
 */
final class Audio63654DialogListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    final Audio63654 activity;

    Audio63654DialogListener(Audio63654 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }

}
