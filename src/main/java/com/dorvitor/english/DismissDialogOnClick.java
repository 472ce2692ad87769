/*
 * Click listener that clears showingTrackInfo for any button, so closing by click resets the flag
 * just as cancelling does.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DismissDialogOnClick implements DialogInterface.OnClickListener {
  final Audio63454 activity;

  DismissDialogOnClick(Audio63454 activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    activity.showingTrackInfo = false;
  }
}
