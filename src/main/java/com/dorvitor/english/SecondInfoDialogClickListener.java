/*
 * Clears showingTrackInfo on the second player activity whenever any button of the attached dialog
 * is pressed; which is ignored.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class SecondInfoDialogClickListener implements DialogInterface.OnClickListener {

    final Audio63459 activity;

    SecondInfoDialogClickListener(Audio63459 activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
