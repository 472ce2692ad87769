/*
 * Resets showingTrackInfo to false on any button click, since the which argument is ignored.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DialogClickListener6 implements android.content.DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }

    DialogClickListener6(Audio63669 activity) {
        this.activity = activity;
    }

    final Audio63669 activity;
}
