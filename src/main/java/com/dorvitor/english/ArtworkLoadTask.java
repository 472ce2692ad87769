/*
 * Runnable that fetches a drawable for the holder's index from the loader's host and puts it on
 * the holder's item, doing nothing when the item is null or no drawable comes back.
 */
package com.dorvitor.english;

import android.graphics.drawable.Drawable;

final class ArtworkLoadTask implements Runnable {
   final DrawableLoader loader;
   final SlotHolder holder;
   
   ArtworkLoadTask(DrawableLoader loader, SlotHolder holder) {
      this.loader = loader;
      this.holder = holder;
   }

   @Override
   public final void run() {
      if (this.holder.item != null) {
         Drawable drawable = this.loader.loader.host.getDrawable(this.holder.index);
         if (drawable != null) {
            this.holder.item.setDrawable(drawable);
         }
      }

   }
}
