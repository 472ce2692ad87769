package com.dorvitor.english;

final class AudioBlinkRunnable implements Runnable
{
    final Audio63642 audio;
    
    AudioBlinkRunnable(final Audio63642 audio) {
        this.audio = audio;
    }
    
    /**
     * Each run shows or hides the view once and flips blinkVisible. 0 is VISIBLE and 4 is
     * INVISIBLE, which keeps the view's layout space.
     */
    @Override
    public final void run() {
        if (this.audio.currentTimeView != null) {
            if (this.audio.pendingRefresh) {
                this.audio.currentTimeView.setVisibility(0);
            }
            else {
                this.audio.currentTimeView.setVisibility(4);
            }
            this.audio.pendingRefresh = !this.audio.pendingRefresh;
        }
    }
}
