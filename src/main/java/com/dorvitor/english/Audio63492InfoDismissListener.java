package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Closing the track info dialog, by OK or by cancelling it, ends showing the track info.
 */
final class Audio63492InfoDismissListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    final Audio63492 activity;

    Audio63492InfoDismissListener(Audio63492 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
