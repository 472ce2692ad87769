package com.dorvitor.english;

import android.widget.ScrollView;

final class AudioScrollToEndRunnable implements Runnable
{
    final Audio63642 audio;
    final ScrollView scrollView;
    
    AudioScrollToEndRunnable(final Audio63642 audio, final ScrollView scrollView) {
        this.audio = audio;
        this.scrollView = scrollView;
    }
    
    /**
     * Reads trackInfoScrollY when run, not when constructed, so the latest saved offset is
     * applied.
     */
    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.audio.trackInfoScrollY);
    }
}
