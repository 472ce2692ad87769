/*
 * Lowers showingTrackInfo on the Audio63481 activity whenever the dialog it is attached to is
 * cancelled rather than closed with a button.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DismissFlagOnCancelAlt
  implements DialogInterface.OnCancelListener
{
  final Audio63481 activity;

  DismissFlagOnCancelAlt(Audio63481 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onCancel(DialogInterface paramDialogInterface)
  {
    this.activity.showingTrackInfo = false;
  }
}
