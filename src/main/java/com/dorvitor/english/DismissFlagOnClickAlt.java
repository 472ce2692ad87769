/*
 * Sets showingTrackInfo to false on the Audio63481 activity for every button click on its dialog,
 * no matter which button was pressed.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DismissFlagOnClickAlt
  implements DialogInterface.OnClickListener
{
  final Audio63481 activity;

  DismissFlagOnClickAlt(Audio63481 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    this.activity.showingTrackInfo = false;
  }
}
