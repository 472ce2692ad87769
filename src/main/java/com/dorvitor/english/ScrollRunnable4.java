/*
 * Scrolls the given ScrollView to the owner's trackInfoScrollY, reading the value when the
 * runnable runs rather than when it is created.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollRunnable4 implements Runnable {
   final Audio63672 audio;
   final ScrollView view;

   ScrollRunnable4(Audio63672 audio, ScrollView view) {
      this.audio = audio;
      this.view = view;
   }

   @Override
   public final void run() {
      int scrollY = this.audio.trackInfoScrollY;
      this.view.scrollTo(0, scrollY);
   }
}
