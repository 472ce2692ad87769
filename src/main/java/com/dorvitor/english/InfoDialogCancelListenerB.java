/*
 * When the dialog it is attached to is cancelled, marks track info as no longer showing on the
 * Audio63661 activity.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class InfoDialogCancelListenerB implements DialogInterface.OnCancelListener {

    final Audio63661 activity;

    InfoDialogCancelListenerB(final Audio63661 audio63661) {
        super();
        this.activity = audio63661;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        this.activity.trackInfoShowing = false;
    }

}
