/*
 * Any button of the dialog this listener is set on clears showingTrackInfo on Audio63474,
 * whichever button was pressed.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class Audio63474DismissFlagClickListener implements DialogInterface.OnClickListener {
    final Audio63474 activity;

    Audio63474DismissFlagClickListener(Audio63474 activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        this.activity.showingTrackInfo = false;
    }
}
