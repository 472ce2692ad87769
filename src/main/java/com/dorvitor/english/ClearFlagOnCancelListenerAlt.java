/*
 * Clears Audio63627's showingTrackInfo flag when the dialog it listens to is cancelled, undoing
 * the true that is set when the track-info fields are shown.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class ClearFlagOnCancelListenerAlt implements DialogInterface.OnCancelListener {
    final Audio63627 activity;

    ClearFlagOnCancelListenerAlt(Audio63627 audio63627) {
        this.activity = audio63627;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.activity.showingTrackInfo = false;
    }
}
