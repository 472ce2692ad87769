package com.dorvitor.english;

final class BlinkTask3 implements Runnable {

    final Audio63661 activity;

    BlinkTask3(final Audio63661 audio) {
        super();
        this.activity = audio;
    }

    @Override
    public final void run() {
        if (this.activity.currentTimeView != null) {
            // Toggles the time label between VISIBLE (0) and INVISIBLE (4). Each run flips the
            // flag for the next run.
            if (this.activity.isSeeking) {
                this.activity.currentTimeView.setVisibility(0);
            } else {
                this.activity.currentTimeView.setVisibility(4);
            }

            this.activity.isSeeking = !this.activity.isSeeking;
        }
    }

}
