/*
 * Moves the ScrollView to the left edge at the activity's infoScrollY. That field is read at run
 * time, so any change made before the task runs is what gets applied.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToPositionTaskAlt5
  implements Runnable
{
  final Audio63481 activity;
  final ScrollView scrollView;

  ScrollToPositionTaskAlt5(Audio63481 activity, ScrollView paramScrollView)
  {
    this.activity = activity;
    this.scrollView = paramScrollView;
  }

  @Override
  public final void run()
  {
    this.scrollView.scrollTo(0, this.activity.infoScrollY);
  }
}
