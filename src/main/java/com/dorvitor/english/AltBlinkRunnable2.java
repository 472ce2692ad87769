package com.dorvitor.english;

import android.view.View;

/**
 * Each run flips the time view's visibility, so repeated runs make it blink.
 */
final class AltBlinkRunnable2 implements Runnable {

    final Audio63664 audio;

    AltBlinkRunnable2(final Audio63664 a)
    {
        audio = a;
    }

    @Override
    public void run()
    {
        if (audio.currentTimeText != null) {
            if (audio.blinkHidden) {
                // Show:
                audio.currentTimeText.setVisibility(View.VISIBLE);
            } else {
                // Hide:
                audio.currentTimeText.setVisibility(View.INVISIBLE);
            }

            // The blink state lives in blinkHidden and only flips while the view exists.
            audio.blinkHidden = ! audio.blinkHidden;
        }
    }

}
