package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Closing the track info dialog, by OK or by cancelling it, ends showing the track info.
 */
final class Audio63497InfoDismissListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    final Audio63497 activity;

    Audio63497InfoDismissListener(Audio63497 activity) {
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
