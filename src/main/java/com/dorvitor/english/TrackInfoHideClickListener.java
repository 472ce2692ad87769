/*
 * Clears trackInfoShowing on Audio63502 for a click on any dialog button, because the button index
 * is ignored.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class TrackInfoHideClickListener implements DialogInterface.OnClickListener {

    final Audio63502 activity;

    TrackInfoHideClickListener(Audio63502 ma) {
        activity = ma;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.trackInfoShowing = false;
    }

}
