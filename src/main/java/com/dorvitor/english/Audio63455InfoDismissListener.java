package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Closing the track info dialog, by OK or by cancelling it, ends showing the track info.
 */
final class Audio63455InfoDismissListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    final Audio63455 activity;

    Audio63455InfoDismissListener(Audio63455 activity) {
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
