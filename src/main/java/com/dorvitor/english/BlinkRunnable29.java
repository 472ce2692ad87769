package com.dorvitor.english;

import android.widget.TextView;

/**
 * Each run flips the gap indicator's visibility and the hasPendingStop flag, so repeated runs make
 * it blink. Does nothing without the indicator.
 */
final class BlinkRunnable29 implements Runnable {

    final Audio63485 audio;

    BlinkRunnable29(Audio63485 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        if (audio.currentTimeView != null) {
            if (audio.hasPendingStop) {
                audio.currentTimeView.setVisibility(TextView.VISIBLE);
            } else {
                audio.currentTimeView.setVisibility(TextView.INVISIBLE);
            }
            audio.hasPendingStop = !audio.hasPendingStop;
        }
    }
}
