/*
 * When a dialog button is clicked, marks track info as no longer showing on Audio63661; which
 * button was clicked is ignored.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class InfoDialogOkListenerB implements DialogInterface.OnClickListener {

    final Audio63661 activity;

    InfoDialogOkListenerB(final Audio63661 audio63661) {
        super();
        this.activity = audio63661;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        this.activity.trackInfoShowing = false;
    }

}
