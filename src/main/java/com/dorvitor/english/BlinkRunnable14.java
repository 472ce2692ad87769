package com.dorvitor.english;

import android.view.View;

final class BlinkRunnable14 implements Runnable {

    final Audio63665 audio;

    BlinkRunnable14(final Audio63665 audio) {
        this.audio = audio;
    }

    /**
     * Each run flips visibility once and does not repost itself; blinkHidden is toggled as the
     * blink phase.
     */
    public final void run() {
        if (audio.currentTimeView != null) {
            if (audio.blinkHidden) {
                audio.currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
                audio.currentTimeView.setVisibility(View.INVISIBLE);
            }

            audio.blinkHidden = !audio.blinkHidden;
        }
    }
}
