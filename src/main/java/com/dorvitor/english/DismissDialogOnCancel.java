/*
 * Cancel listener that clears showingTrackInfo, so cancelling the dialog leaves the activity no
 * longer marked as showing track info.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DismissDialogOnCancel implements DialogInterface.OnCancelListener {
  final Audio63454 activity;

  DismissDialogOnCancel(Audio63454 activity) {
    this.activity = activity;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    activity.showingTrackInfo = false;
  }
}
