/*
 * Clears showingTrackInfo on any button press of the attached dialog, ignoring which button index
 * was chosen by the user.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class ClearFlagOnClickAlt implements DialogInterface.OnClickListener {
    final Audio63675 activity;
    ClearFlagOnClickAlt(Audio63675 host) { activity = host; }
        
    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
