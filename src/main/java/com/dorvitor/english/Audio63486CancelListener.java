package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * When the dialog is cancelled, for example with the back key, showingTrackInfo is cleared so the
 * activity no longer treats track info as shown.
 */
final class Audio63486CancelListener implements DialogInterface.OnCancelListener {
    final Audio63486 activity;
    Audio63486CancelListener(Audio63486 theActivity) { activity = theActivity; }
    
    @Override
    public void onCancel(DialogInterface dialog) { activity.showingTrackInfo = false; }
}
