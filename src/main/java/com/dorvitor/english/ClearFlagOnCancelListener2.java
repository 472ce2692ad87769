/*
 * Clears Audio63626's showingTrackInfo flag when the dialog it listens to is cancelled, undoing
 * the true that the track-info callbacks set before showing dialog 2.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class ClearFlagOnCancelListener2 implements DialogInterface.OnCancelListener {
    final Audio63626 activity;

    ClearFlagOnCancelListener2(Audio63626 audio63626) {
        this.activity = audio63626;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.activity.showingTrackInfo = false;
    }
}
