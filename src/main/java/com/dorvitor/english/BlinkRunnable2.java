package com.dorvitor.english;

import android.view.View;

/**
 * Flips the current time view between VISIBLE and INVISIBLE. Each run is one step and it
 * does not repost itself.
 */
final class BlinkRunnable2 implements Runnable {
    private final Audio63500 audio;

    BlinkRunnable2(Audio63500 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // With no view, the flag is left unchanged.
        if (audio.currentTimeView != null) {
            if (audio.blinkHidden) {
                audio.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                audio.currentTimeView.setVisibility(View.INVISIBLE);
            }
            audio.blinkHidden = !audio.blinkHidden;
        }
    }
}
