/*
 * Handles every user event of an ActivityChooserView: clicks on its two buttons, long clicks on
 * the default button, picks in the popup list and popup dismissal. The isSelectingDefaultActivity
 * flag decides what a pick in the list means: with it set, the pick changes the default; without
 * it, the pick launches an activity. Launches go through the data model's chooseActivity and start
 * only when it returns a non-null intent.
 */
package com.dorvitor.english;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;

final class ChooserListener implements View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener, PopupWindow.OnDismissListener {
   final ActivityChooserView chooserView;

   /**
    * Private, so other classes go through the two-argument constructor, whose byte argument is
    * ignored.
    */
   private ChooserListener(ActivityChooserView chooserView) {
      this.chooserView = chooserView;
   }

   public final void onClick(View view) {
      // Only the default and expand buttons are accepted; any other view throws
      // IllegalArgumentException.
      if(view == this.chooserView.defaultActivityButton) {
         this.chooserView.dismissPopup();
         ResolveInfo defaultActivity = this.chooserView.adapter.getDefaultActivity();
         // The default activity is turned into its index because chooseActivity takes a position,
         // not a ResolveInfo.
         int index = this.chooserView.adapter.getDataModel().indexOfActivity(defaultActivity);
         Intent intent = this.chooserView.adapter.getDataModel().chooseActivity(index);
         if(intent != null) {
            this.chooserView.context.startActivity(intent);
         }
      } else {
         if(view != this.chooserView.expandActivityOverflowButton) {
            throw new IllegalArgumentException();
         }

         // isSelectingDefaultActivity is cleared here; onLongClick sets it, and onItemClick reads it
         // to pick its branch.
         this.chooserView.isSelectingDefaultActivity = false;
         ActivityChooserView.showPopupUnchecked(this.chooserView, this.chooserView.initialActivityCount);
      }

   }

   public final void onDismiss() {
      // onDismissListener and provider are each notified only when set.
      if(this.chooserView.onDismissListener != null) {
         this.chooserView.onDismissListener.onDismiss();
      }

      if(this.chooserView.provider != null) {
         this.chooserView.provider.subUiVisibilityChanged(false);
      }

   }

   public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
      // Only the activity and footer view types are handled; any other type throws.
      switch(adapterView.getAdapter().getItemViewType(position)) {
      case ChooserListAdapter.VIEW_TYPE_ACTIVITY:
         this.chooserView.dismissPopup();
         if(this.chooserView.isSelectingDefaultActivity) {
            // Position 0 is skipped, so picking the first entry while choosing a default changes
            // nothing.
            if(position > 0) {
               this.chooserView.adapter.getDataModel().setDefaultActivity(position);
            }
         } else {
            // When isIncludeDefault is false, positions shift by one: position 0 calls
            // chooseActivity(1).
            if(!this.chooserView.adapter.isIncludeDefault()) {
               ++position;
            }

            Intent intent = this.chooserView.adapter.getDataModel().chooseActivity(position);
            if(intent != null) {
               this.chooserView.context.startActivity(intent);
            }
         }
         break;
      case ChooserListAdapter.VIEW_TYPE_FOOTER:
         // The footer reopens the popup with Integer.MAX_VALUE as the count, the largest possible
         // limit, instead of initialActivityCount.
         ActivityChooserView.showPopupUnchecked(this.chooserView, Integer.MAX_VALUE);
         break;
      default:
         throw new IllegalArgumentException();
      }

   }

   public final boolean onLongClick(View view) {
      if(view != this.chooserView.defaultActivityButton) {
         throw new IllegalArgumentException();
      } else {
         // With an empty adapter no popup opens, yet the long click still returns true and is
         // consumed.
         if(this.chooserView.adapter.getCount() > 0) {
            this.chooserView.isSelectingDefaultActivity = true;
            ActivityChooserView.showPopupUnchecked(this.chooserView, this.chooserView.initialActivityCount);
         }

         return true;
      }
   }

   ChooserListener(ActivityChooserView chooserView, byte unused) {
      this(chooserView);
   }
}
