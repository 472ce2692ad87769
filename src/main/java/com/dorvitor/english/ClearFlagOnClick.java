/*
 * Button handler that clears showingTrackInfo on any press, whatever the which index, so the
 * dialog counts as closed.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class ClearFlagOnClick implements DialogInterface.OnClickListener {
    final Audio63673 activity;
    ClearFlagOnClick(Audio63673 host) { activity = host; }
        
    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
