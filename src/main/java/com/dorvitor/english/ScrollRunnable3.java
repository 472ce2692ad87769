package com.dorvitor.english;

import android.widget.ScrollView;

// Used to scroll to the correct position for the audio information dialog
final class ScrollRunnable3 implements Runnable {
    // References
    final Audio63659 audio;   // Audio activity reference
    final ScrollView scrollView;  // View to scroll

    ScrollRunnable3(Audio63659 activity, ScrollView view) {
        audio = activity;
        scrollView = view;
    }

    /**
     * Restores the saved vertical offset infoScrollY; the horizontal offset is always 0.
     */
    @Override
    public final void run() {
        scrollView.scrollTo(0, audio.infoScrollY);
    }
}
