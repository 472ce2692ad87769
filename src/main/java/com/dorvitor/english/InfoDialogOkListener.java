/*
 * When a dialog button is clicked, marks track info as no longer showing on Audio63660; which
 * button was clicked is ignored.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class InfoDialogOkListener implements DialogInterface.OnClickListener {

    final Audio63660 activity;

    InfoDialogOkListener(final Audio63660 audio) {
        super();
        this.activity = audio;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        this.activity.trackInfoShowing = false;
    }

}
