package com.dorvitor.english;

import android.view.View;

final class AudioBlinkRunnable implements Runnable
{
    final Audio63642 audio;
    
    AudioBlinkRunnable(final Audio63642 audio) {
        this.audio = audio;
    }
    
    /**
     * Each run shows or hides the view once and flips blinkHidden. INVISIBLE keeps the view's
     * layout space.
     */
    @Override
    public final void run() {
        if (this.audio.currentTimeView != null) {
            if (this.audio.blinkHidden) {
                this.audio.currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
                this.audio.currentTimeView.setVisibility(View.INVISIBLE);
            }
            this.audio.blinkHidden = !this.audio.blinkHidden;
        }
    }
}
