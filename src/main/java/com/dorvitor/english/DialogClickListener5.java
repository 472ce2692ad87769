package com.dorvitor.english;

import android.content.DialogInterface;

// Used to handle dialog click events
final class DialogClickListener5 implements DialogInterface.OnClickListener {
    // References
    final Audio63659 audio;   // Audio activity reference

    DialogClickListener5(Audio63659 activity) {
        audio = activity;
    }

    /**
     * Any button clears showingTrackInfo; whichButton is ignored.
     */
    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        audio.showingTrackInfo = false;
    }
}
