/*
 * Clears trackInfoShowing on Audio63502 when the attached dialog is cancelled, so the track-info
 * dialog counts as no longer shown.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class TrackInfoHideCancelListener implements DialogInterface.OnCancelListener {

    final Audio63502 activity;

    TrackInfoHideCancelListener(Audio63502 ma) {
        activity = ma;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.trackInfoShowing = false;
    }

}
