/*
 * Clears the activity's showingTrackInfo flag when the dialog is cancelled, which undoes the true
 * value set before dialog 2 is shown.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class ClearFlagOnCancelListener implements DialogInterface.OnCancelListener {

    final Audio63498 activity;

    ClearFlagOnCancelListener(final Audio63498 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }

}
