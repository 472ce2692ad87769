package com.dorvitor.english;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;

/**
 * One listener handles click, long-click, list-item and popup-dismiss events for
 * ActivityChooserView.
 */
final class ChooserListener implements View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener, PopupWindow.OnDismissListener {
   final ActivityChooserView view;

   private ChooserListener(ActivityChooserView chooserView) {
      this.view = chooserView;
   }

   public final void onClick(View view) {
      // Only views h and f are accepted; any other view throws IllegalArgumentException.
      if(view == this.view.h) {
         this.view.b();
         ResolveInfo defaultActivity = this.view.b.getDefaultActivity();
         int index = this.view.b.getDataModel().indexOfActivity(defaultActivity);
         Intent intent = this.view.b.getDataModel().chooseActivity(index);
         if(intent != null) {
            this.view.s.startActivity(intent);
         }
      } else {
         if(view != this.view.f) {
            throw new IllegalArgumentException();
         }

         // o is cleared here; onLongClick sets it, and onItemClick reads it to pick its branch.
         this.view.o = false;
         ActivityChooserView.access$2500(this.view, this.view.p);
      }

   }

   public final void onDismiss() {
      // n and a are each notified only when set.
      if(this.view.n != null) {
         this.view.n.onDismiss();
      }

      if(this.view.a != null) {
         this.view.a.subUiVisibilityChanged(false);
      }

   }

   public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
      // Only view types 0 and 1 are handled; any other type throws.
      switch(((ChooserListAdapter)adapterView.getAdapter()).getItemViewType(position)) {
      case 0:
         this.view.b();
         Intent intent;
         if(this.view.o) {
            // Position 0 is never passed to setDefaultActivity.
            if(position > 0) {
               this.view.b.getDataModel().setDefaultActivity(position);
            }
         } else {
            // When getShowDefaultActivity is false, positions shift by one: position 0 calls
            // chooseActivity(1).
            if(!this.view.b.isIncludeDefault()) {
               ++position;
            }

            intent = this.view.b.getDataModel().chooseActivity(position);
            if(intent != null) {
               this.view.s.startActivity(intent);
            }
         }
         break;
      case 1:
         ActivityChooserView.access$2500(this.view, Integer.MAX_VALUE);
         break;
      default:
         throw new IllegalArgumentException();
      }

   }

   public final boolean onLongClick(View view) {
      if(view != this.view.h) {
         throw new IllegalArgumentException();
      } else {
         // With no entries the long click is still consumed but nothing opens.
         if(this.view.b.getCount() > 0) {
            this.view.o = true;
            ActivityChooserView.access$2500(this.view, this.view.p);
         }

         return true;
      }
   }

   /**
    * The byte argument only selects this overload and is ignored.
    */
   ChooserListener(ActivityChooserView chooserView, byte unused) {
      this(chooserView);
   }
}
