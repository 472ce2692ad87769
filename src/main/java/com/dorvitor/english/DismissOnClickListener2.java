/*
 * Any button click on the attached dialog only clears the activity's showingTrackInfo flag; which
 * button was pressed is ignored.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DismissOnClickListener2 implements DialogInterface.OnClickListener {
    final Audio63628 activity;

    DismissOnClickListener2(Audio63628 activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        this.activity.showingTrackInfo = false;
    }
}
