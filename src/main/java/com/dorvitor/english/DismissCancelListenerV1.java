package com.dorvitor.english;

import android.content.DialogInterface;

/** Resets {@code showingTrackInfo} when the user dismisses the track-info dialog. */
final class DismissCancelListenerV1 implements DialogInterface.OnCancelListener {
    final Audio63657 activity;

    DismissCancelListenerV1(Audio63657 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Handles cancel, such as the back key. Button presses go through the click listener
        // instead.
        activity.showingTrackInfo = false;
    }
}
