/*
 * One blink step for the current time label: each run flips it between visible and invisible and
 * records the new state in blinkHidden. Nothing happens while the label is null.
 */
package com.dorvitor.english;

import android.view.View;

final class VisibilityToggleRunnable implements Runnable {
  final Audio63455 activity;

  VisibilityToggleRunnable(Audio63455 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    if (activity.currentTimeView != null) {
      if (activity.blinkHidden) {
        activity.currentTimeView.setVisibility(View.VISIBLE);
      }
      else {
        activity.currentTimeView.setVisibility(View.INVISIBLE);
      }

      activity.blinkHidden = !activity.blinkHidden;
    }
  }
}
