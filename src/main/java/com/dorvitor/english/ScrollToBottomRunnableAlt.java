package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToBottomRunnableAlt implements Runnable {

  final AudioScreenAlt player;
  final ScrollView view;

  ScrollToBottomRunnableAlt(AudioScreenAlt player, ScrollView view) {
    this.player = player;
    this.view = view;
  }

  @Override
  public final void run() {
    // Restores the saved vertical offset; horizontal scroll always resets to 0.
    view.scrollTo(0, player.scrollOffset);
  }

}
