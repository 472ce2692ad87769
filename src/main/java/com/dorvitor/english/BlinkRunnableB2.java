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
      // blinkHidden is the blink phase: true means this run shows the label. It flips on every
      // run, so the label alternates between visible and invisible.
      if (activity.blinkHidden) {
        activity.currentTimeView.setVisibility(View.VISIBLE);
      } else {
        activity.currentTimeView.setVisibility(View.INVISIBLE);
      }
      activity.blinkHidden = !activity.blinkHidden;
    }
  }
}
