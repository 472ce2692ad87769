package com.dorvitor.english;

import android.view.View;

final class BlinkVisibilityTask implements Runnable {

    private final Audio63625 audio;

    BlinkVisibilityTask(Audio63625 audio2) { this.audio = audio2; }

    /**
     * Each run applies blinkHidden and then flips it, so repeated runs make the time blink. Without
     * a view, the flag stays put.
     */
    public void run() {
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
