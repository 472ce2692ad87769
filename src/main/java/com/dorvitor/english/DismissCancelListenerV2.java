package com.dorvitor.english;

import android.content.DialogInterface;

/** Resets {@code showingTrackInfo} when the user dismisses the track-info dialog. */
final class DismissCancelListenerV2 implements DialogInterface.OnCancelListener {
    final Audio63658 activity;

    DismissCancelListenerV2(Audio63658 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Handles cancel, such as the back key. Button presses go through the click listener
        // instead.
        activity.showingTrackInfo = false;
    }
}
