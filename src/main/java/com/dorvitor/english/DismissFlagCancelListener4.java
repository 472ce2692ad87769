package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Cancel listener for dismissing track info flag.
 * Captures activity reference.
 */
final class DismissFlagCancelListener4 implements DialogInterface.OnCancelListener {
    final Audio63676 activity;
    
    DismissFlagCancelListener4(Audio63676 act) {
        activity = act;
    }
    
    @Override
    public final void onCancel(DialogInterface dialog) {
        // Cancelling the dialog clears showingTrackInfo. The track info listeners are what set it.
        activity.showingTrackInfo = false;
    }
}
