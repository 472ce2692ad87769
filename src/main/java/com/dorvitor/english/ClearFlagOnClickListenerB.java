/*
 * Sets the activity's showingTrackInfo flag to false whenever a dialog button is clicked,
 * whichever button it was.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class ClearFlagOnClickListenerB implements DialogInterface.OnClickListener {

    final Audio63499 activity;

    ClearFlagOnClickListenerB(final Audio63499 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        activity.showingTrackInfo = false;
    }

}
