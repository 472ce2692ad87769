package com.dorvitor.english;

import android.widget.ScrollView;

/**
 * Scrolls the track info dialog of Audio63654 back to its offset, once its text is laid out.
 */
final class Audio63654ScrollTask implements Runnable {

    final Audio63654 activity;
    final ScrollView scrollView;

    Audio63654ScrollTask(Audio63654 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }

}
