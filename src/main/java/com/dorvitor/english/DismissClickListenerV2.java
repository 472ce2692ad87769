package com.dorvitor.english;

import android.content.DialogInterface;

/** Resets {@code showingTrackInfo} when a button of the track-info dialog is clicked. */
final class DismissClickListenerV2 implements DialogInterface.OnClickListener {
    final Audio63658 activity;

    DismissClickListenerV2(Audio63658 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Any button clears the flag, whatever its which value. Cancel goes through the cancel
        // listener instead.
        activity.showingTrackInfo = false;
    }
}
