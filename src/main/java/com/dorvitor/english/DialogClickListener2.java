/*
 * Clears showingTrackInfo when any button of the track info dialog is pressed, since which is not
 * checked.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DialogClickListener2 implements android.content.DialogInterface.OnClickListener {
    final Audio63635 activity;

    DialogClickListener2(Audio63635 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
