/*
 * Clears Audio63627's showingTrackInfo flag on a click of any dialog button; the which argument is
 * not looked at.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class ClearFlagOnClickListenerAlt implements DialogInterface.OnClickListener {
    final Audio63627 activity;

    ClearFlagOnClickListenerAlt(Audio63627 audio63627) {
        this.activity = audio63627;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.activity.showingTrackInfo = false;
    }
}
