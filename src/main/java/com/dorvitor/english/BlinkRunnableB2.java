package com.dorvitor.english;

import android.view.View;

final class BlinkRunnableB2 implements Runnable {
  final Audio63639 activity;

  BlinkRunnableB2(Audio63639 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    if (activity.currentTimeView != null) {
      // hasPendingPlay serves as the blink phase here. It flips on every run, so the label
      // alternates between visible and invisible.
      if (activity.hasPendingPlay) {
        activity.currentTimeView.setVisibility(View.VISIBLE);
      } else {
        activity.currentTimeView.setVisibility(View.INVISIBLE);
      }
      activity.hasPendingPlay = !activity.hasPendingPlay;
    }
  }
}
