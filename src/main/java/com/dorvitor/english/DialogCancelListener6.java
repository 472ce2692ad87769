/*
 * Resets showingTrackInfo to false when the attached dialog is cancelled; the track-info callbacks
 * set it true before showDialog(2).
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DialogCancelListener6 implements android.content.DialogInterface.OnCancelListener {

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }

    DialogCancelListener6(Audio63669 activity) {
        this.activity = activity;
    }

    final Audio63669 activity;
}
