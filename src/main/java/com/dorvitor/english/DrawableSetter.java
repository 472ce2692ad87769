/*
 * When run, passes the stored drawable to the item the holder has at that moment; if the holder
 * has no item then, the drawable is dropped.
 */
package com.dorvitor.english;

import android.graphics.drawable.Drawable;

final class DrawableSetter implements Runnable {

  final DrawableLoader owner;
  final SlotHolder holder;
  final Drawable drawable;

  DrawableSetter(DrawableLoader owner, SlotHolder holder, Drawable drawable) {
    this.owner = owner;
    this.holder = holder;
    this.drawable = drawable;
  }

  @Override
  public final void run() {
    if (holder.item != null) {
      holder.item.setDrawable(drawable);
    }
  }

}
