/*
 * Cancelling the attached dialog, for example with the back key, only clears the activity's
 * showingTrackInfo flag.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class ResetFlagOnCancelListener2 implements DialogInterface.OnCancelListener {
    final Audio63628 activity;

    ResetFlagOnCancelListener2(Audio63628 activity) {
        this.activity = activity;
    }

    public final void onCancel(DialogInterface dialog) {
        this.activity.showingTrackInfo = false;
    }
}
