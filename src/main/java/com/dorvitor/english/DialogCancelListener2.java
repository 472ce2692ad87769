/*
 * Clears showingTrackInfo when the track info dialog is cancelled, so the activity no longer
 * records it as shown.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DialogCancelListener2 implements DialogInterface.OnCancelListener {
    final Audio63635 activity;

    DialogCancelListener2(Audio63635 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
