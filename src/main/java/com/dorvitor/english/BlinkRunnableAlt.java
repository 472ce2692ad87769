package com.dorvitor.english;

/**
 * Flips the current time text between VISIBLE (0) and INVISIBLE (4). Each run is one step and it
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
                audio.currentTimeText.setVisibility(0);
            } else {
                audio.currentTimeText.setVisibility(4);
            }
            audio.pendingStop = !audio.pendingStop;
        }
    }
}
