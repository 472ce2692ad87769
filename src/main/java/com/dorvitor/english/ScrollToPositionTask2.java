package com.dorvitor.english;

import android.widget.ScrollView;

/**
 * Scrolls the given view to the activity's saved track info scroll position.
 *
 */
final class ScrollToPositionTask2 implements Runnable {

   final Audio63503 activity;
   final ScrollView scrollView;

   /**
    * Creates a new {@link ScrollToPositionTask2} instance.
    *
    * @param audioActivity The list activity instance.
    * @param scroll The view to scroll.
    */
   ScrollToPositionTask2(final Audio63503 audioActivity, final ScrollView scroll) {
      activity = audioActivity;
      scrollView = scroll;
   }

   @Override
   public void run() {
      // trackInfoScrollY is read when the task runs, not when it is built. Only the vertical
      // offset is restored, and x is always 0.
      scrollView.scrollTo(0, activity.trackInfoScrollY);
   }
}
