/*
 * Cancelling the dialog this listener is set on clears showingTrackInfo on Audio63474; nothing
 * else changes.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class Audio63474DismissFlagCancelListener implements DialogInterface.OnCancelListener {
    final Audio63474 activity;

    Audio63474DismissFlagCancelListener(Audio63474 activity) {
        this.activity = activity;
    }

    public final void onCancel(DialogInterface dialog) {
        this.activity.showingTrackInfo = false;
    }
}
