package com.dorvitor.english;

import android.view.View;

final class BlinkIndicatorTask6 implements Runnable {
    final Audio63678 audio;

    BlinkIndicatorTask6(Audio63678 audio63678) {
        this.audio = audio63678;
    }

    @Override
    public final void run() {
        // blinkHidden serves as the blink phase. INVISIBLE keeps the view's layout space,
        // so nothing shifts while it blinks.
        if (this.audio.timeCurrentView != null) {
            // Alternates the view's visibility on each run.
            if (this.audio.blinkHidden) {
                this.audio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                this.audio.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            this.audio.blinkHidden = !this.audio.blinkHidden;
        }
    }
}
