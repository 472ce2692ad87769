/*
 * Toggles currentTimeView between visible and invisible on each run, using blinkHidden to remember
 * the phase; with no view it does nothing and the phase stays unchanged.
 */
package com.dorvitor.english;

import android.view.View;

final class BlinkRunnable13 implements Runnable {

    final Audio63662 audio;

    BlinkRunnable13(final Audio63662 a)
    {
        audio = a;
    }

    @Override
    public void run()
    {
        if (audio.currentTimeView != null) {
            if (audio.blinkHidden) {
                // Show:
                audio.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                // Hide:
                audio.currentTimeView.setVisibility(View.INVISIBLE);
            }

            audio.blinkHidden = ! audio.blinkHidden;
        }
    }

}
