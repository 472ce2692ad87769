/*
 * Posted runnable that restores the vertical scroll offset; it reads activity.scrollY when it
 * runs, so the value current at that time is applied.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToPositionRunnable13 implements Runnable {
  final ScrollView scrollView;
  final Audio63454 activity;

  ScrollToPositionRunnable13(Audio63454 activity, ScrollView scrollView) {
    this.activity = activity;
    this.scrollView = scrollView;
  }

  @Override
  public final void run() {
    scrollView.scrollTo(0, activity.scrollY);
  }
}
