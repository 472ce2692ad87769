/*
 * On dialog cancel, stops any running track info loader, clears the pending item and task through
 * Audio63660's helpers, and removes dialog 3.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class InfoLoadCancelListener implements DialogInterface.OnCancelListener {

    final Audio63660 activity;

    InfoLoadCancelListener(final Audio63660 audio) {
        super();
        this.activity = audio;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        // With no loader running, cancel does nothing at all, and dialog 3 is left as it is.
        if (this.activity.trackInfoLoader != null) {
            this.activity.trackInfoLoader.cancel(true);

            Audio63660.clearTrackInfoItem(this.activity);
            Audio63660.resetInfoTask(this.activity);
            this.activity.removeDialog(3);
        }
    }

}
