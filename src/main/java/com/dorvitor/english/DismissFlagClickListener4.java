package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Click listener for dismissing track info flag.
 * Captures activity reference.
 */
final class DismissFlagClickListener4 implements DialogInterface.OnClickListener {
    final Audio63676 activity;
    
    DismissFlagClickListener4(Audio63676 act) {
        activity = act;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // A button click clears showingTrackInfo the same way cancelling does.
        activity.showingTrackInfo = false;
    }
}
