/*
 * Resets showingTrackInfo to false when the dialog is cancelled, so the activity no longer counts
 * the track info as showing.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class ClearFlagOnCancelListenerB implements DialogInterface.OnCancelListener {

    final Audio63499 activity;

    ClearFlagOnCancelListenerB(final Audio63499 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }

}
