/*
 * Clears showingTrackInfo when the track-info dialog is cancelled. That is the flag the track-info
 * callbacks set before showDialog(2).
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DismissFlagCancelListenerSecondary implements DialogInterface.OnCancelListener {
    final Audio63475 activity;

    DismissFlagCancelListenerSecondary(Audio63475 activity) {
        this.activity = activity;
    }

    public final void onCancel(DialogInterface dialog) {
        this.activity.showingTrackInfo = false;
    }
}
