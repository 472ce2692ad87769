package com.dorvitor.english;

import android.database.DataSetObserver;

final class ChooserDataSetObserver extends DataSetObserver {
   final ActivityChooserView chooserView;

   ChooserDataSetObserver(ActivityChooserView chooserView) {
      this.chooserView = chooserView;
   }

   /**
    * Runs the base handler first, then passes the change on to chooserView.adapter.
    */
   @Override
   public final void onChanged() {
      super.onChanged();
      this.chooserView.adapter.notifyDataSetChanged();
   }

   /**
    * Invalidation is passed on the same way, as an invalidation rather than a change.
    */
   @Override
   public final void onInvalidated() {
      super.onInvalidated();
      this.chooserView.adapter.notifyDataSetInvalidated();
   }
}
