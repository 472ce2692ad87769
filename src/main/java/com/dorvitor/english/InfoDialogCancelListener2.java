/*
 * When the dialog it is attached to is cancelled, marks track info as no longer showing on the
 * Audio63660 activity.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class InfoDialogCancelListener2 implements DialogInterface.OnCancelListener {

    final Audio63660 activity;

    InfoDialogCancelListener2(final Audio63660 audio) {
        super();
        this.activity = audio;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        this.activity.trackInfoShowing = false;
    }

}
