package com.dorvitor.english;

import android.widget.ScrollView;

// Restore scroll view to a previously saved Y position
final class ScrollToPositionTaskAlt2 implements Runnable {

    final ScrollView scrollView;
    final Audio63648 audio;

    ScrollToPositionTaskAlt2(Audio63648 audio, ScrollView sv)
    {
        this.audio = audio;
        scrollView = sv;
    }

    @Override
    public void run() {
        // X is always 0; only the saved vertical offset is restored.
        scrollView.scrollTo(0, audio.trackInfoScrollY);
    }

}
