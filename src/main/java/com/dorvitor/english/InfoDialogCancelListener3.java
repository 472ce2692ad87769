/*
 * Clears the activity's showingTrackInfo flag when the attached dialog is cancelled, for example
 * with the back key or an outside touch.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class InfoDialogCancelListener3 implements DialogInterface.OnCancelListener {

    final Audio63458 activity;

    InfoDialogCancelListener3(Audio63458 activity) {
        this.activity = activity;
    }

    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
