/*
 * Clears showingTrackInfo on any dialog button press; which button was pressed is ignored.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class ClearFlagOnClickListener implements DialogInterface.OnClickListener {

    final Audio63498 activity;

    ClearFlagOnClickListener(final Audio63498 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        activity.showingTrackInfo = false;
    }

}
