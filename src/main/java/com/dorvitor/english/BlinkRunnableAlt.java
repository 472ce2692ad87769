package com.dorvitor.english;

import android.view.View;

/**
 * Flips the current time text between VISIBLE and INVISIBLE. Each run is one step and it
 * does not repost itself.
 */
final class BlinkRunnableAlt implements Runnable {
    private final Audio63501 audio;

    BlinkRunnableAlt(Audio63501 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // With no view, blinkHidden is left unchanged.
        if (audio.currentTimeText != null) {
            if (audio.blinkHidden) {
                audio.currentTimeText.setVisibility(View.VISIBLE);
            } else {
                audio.currentTimeText.setVisibility(View.INVISIBLE);
            }
            audio.blinkHidden = !audio.blinkHidden;
        }
    }
}
