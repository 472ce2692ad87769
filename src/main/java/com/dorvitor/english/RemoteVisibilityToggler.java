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
     * Successive runs alternate: when handled is true the view is shown, otherwise it is hidden,
     * and then the flag flips. A null view changes nothing, not even the flag.
     */
    @Override
    public final void run() {
        // Handle toggling
        if (audio.currentTimeView != null) {
            if (audio.handled) {
                audio.currentTimeView.setVisibility(View.VISIBLE);

            } else {
                audio.currentTimeView.setVisibility(View.INVISIBLE);
            }

            // Toggle handled flag
            audio.handled = !audio.handled;
        }
    }
}
