package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * When the dialog is cancelled, for example with the back key, showingTrackInfo is cleared so the
 * activity no longer treats track info as shown.
 */
final class Audio63487CancelListener implements DialogInterface.OnCancelListener {
    final Audio63487 activity;
    Audio63487CancelListener(Audio63487 theActivity) { activity = theActivity; }
    
    @Override
    public void onCancel(DialogInterface dialog) { activity.showingTrackInfo = false; }
}
