/*
 * Clears showingTrackInfo when the dialog it is attached to is cancelled, so the activity no
 * longer treats it as shown.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class ClearFlagOnCancel implements DialogInterface.OnCancelListener {
    final Audio63673 activity;
    ClearFlagOnCancel(Audio63673 host) { activity = host; }
        
    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
