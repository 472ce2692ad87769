/*
 * Clears Audio63626's showingTrackInfo flag when any button of the dialog is clicked, whichever
 * button it is.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class ClearFlagOnClickListener2 implements DialogInterface.OnClickListener {
    final Audio63626 activity;

    ClearFlagOnClickListener2(Audio63626 audio63626) {
        this.activity = audio63626;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.activity.showingTrackInfo = false;
    }
}
