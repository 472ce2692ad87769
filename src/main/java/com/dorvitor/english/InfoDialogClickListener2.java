/*
 * Clears the activity's showingTrackInfo flag whenever any button of the attached dialog is
 * pressed; which is not looked at.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class InfoDialogClickListener2 implements DialogInterface.OnClickListener {

    final Audio63458 activity;

    InfoDialogClickListener2(Audio63458 activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
