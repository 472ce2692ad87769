/*
 * Clears the activity's showingTrackInfo flag when the track-info dialog is cancelled, for example
 * with the back key, so the flag stops claiming the dialog is shown.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DismissFlagOnCancel2
  implements DialogInterface.OnCancelListener
{
  final Audio63480 activity;

  DismissFlagOnCancel2(Audio63480 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onCancel(DialogInterface paramDialogInterface)
  {
    this.activity.showingTrackInfo = false;
  }
}
