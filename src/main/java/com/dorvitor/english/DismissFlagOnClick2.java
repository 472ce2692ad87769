/*
 * Lowers the activity's showingTrackInfo flag whenever any button of the track-info dialog is
 * clicked; the button index is ignored.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DismissFlagOnClick2
  implements DialogInterface.OnClickListener
{
  final Audio63480 activity;

  DismissFlagOnClick2(Audio63480 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    this.activity.showingTrackInfo = false;
  }
}
