package com.dorvitor.english;

import android.view.View;

// Used to toggle the visibility of the current time view
final class RemoteVisibilityToggler implements Runnable {
    // References
    final Audio63660 audio;   // Audio activity reference

    RemoteVisibilityToggler(Audio63660 activity) {
        audio = activity;
    }

    /**
     * Successive runs alternate: when blinkHidden is true the view is shown, otherwise it is hidden,
     * and then the flag flips. A null view changes nothing, not even the flag.
     */
    @Override
    public final void run() {
        // Handle toggling
        if (audio.currentTimeView != null) {
            if (audio.blinkHidden) {
                audio.currentTimeView.setVisibility(View.VISIBLE);

            } else {
                audio.currentTimeView.setVisibility(View.INVISIBLE);
            }

            // Toggle blinkHidden flag
            audio.blinkHidden = !audio.blinkHidden;
        }
    }
}
