package com.dorvitor.english;

import android.widget.ScrollView;

/**
 * Scrolls the track info dialog of Audio63634 back to its offset, once its text is laid out.
 */
final class Audio63634ScrollTask implements Runnable {

    final Audio63634 activity;
    final ScrollView scrollView;

    Audio63634ScrollTask(Audio63634 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }

}
