/*
 * Clears showingTrackInfo on the second player activity when the attached dialog is cancelled, for
 * example with the back key.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class SecondInfoDialogCancelListener implements DialogInterface.OnCancelListener {

    final Audio63459 activity;

    SecondInfoDialogCancelListener(Audio63459 activity) {
        this.activity = activity;
    }

    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
