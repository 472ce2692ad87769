/*
 * When run, scrolls the given view to x 0 and the player's scrollOffset, reading the offset at run
 * time rather than at construction.
 */
package com.dorvitor.english;

import android.widget.ScrollView;

final class ScrollToBottomRunnableAlt implements Runnable {

  final Audio63655 player;
  final ScrollView view;

  ScrollToBottomRunnableAlt(Audio63655 player, ScrollView view) {
    this.player = player;
    this.view = view;
  }

  @Override
  public final void run() {
    view.scrollTo(0, player.scrollOffset);
  }

}
