package com.dorvitor.english;

import android.widget.TextView;

/**
 * Each run flips the current time view's visibility and the blinkHidden flag, so repeated runs make
 * it blink. Does nothing without the view.
 */
final class BlinkRunnable29 implements Runnable {

    final Audio63485 audio;

    BlinkRunnable29(Audio63485 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        if (audio.currentTimeView != null) {
            if (audio.blinkHidden) {
                audio.currentTimeView.setVisibility(TextView.VISIBLE);
            } else {
                audio.currentTimeView.setVisibility(TextView.INVISIBLE);
            }
            audio.blinkHidden = !audio.blinkHidden;
        }
    }
}
