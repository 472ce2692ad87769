/*
 * Resets showingTrackInfo to false on cancel of the attached dialog, so the activity stops
 * treating that dialog as open.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class ClearFlagOnCancelAlt implements DialogInterface.OnCancelListener {
    final Audio63675 activity;
    ClearFlagOnCancelAlt(Audio63675 host) { activity = host; }
        
    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
