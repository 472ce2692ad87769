/*
 * Clears showingTrackInfo on any button click, whatever the value of which, so every way of
 * closing the dialog resets it.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DismissFlagClickListenerSecondary implements DialogInterface.OnClickListener {
    final Audio63475 activity;

    DismissFlagClickListenerSecondary(Audio63475 activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        this.activity.showingTrackInfo = false;
    }
}
