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
        // With no view, pendingStop is left unchanged.
        if (audio.currentTimeText != null) {
            if (audio.pendingStop) {
                audio.currentTimeText.setVisibility(View.VISIBLE);
            } else {
                audio.currentTimeText.setVisibility(View.INVISIBLE);
            }
            audio.pendingStop = !audio.pendingStop;
        }
    }
}
