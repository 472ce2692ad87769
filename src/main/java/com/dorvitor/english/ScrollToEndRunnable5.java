/*
 * Scrolls the given view to x 0 and the activity's saved infoScrollY, which is read when the
 * runnable runs, not when it is built.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToEndRunnable5 implements Runnable {
   final Audio63475 audio;
   final ScrollView scrollView;

   ScrollToEndRunnable5(Audio63475 audio, ScrollView scrollView) {
      this.audio = audio;
      this.scrollView = scrollView;
   }

   @Override
   public final void run() {
      this.scrollView.scrollTo(0, this.audio.infoScrollY);
   }
}
