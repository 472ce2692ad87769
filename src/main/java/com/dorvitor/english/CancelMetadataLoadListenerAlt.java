/*
 * When the loading dialog is cancelled, infoLoader is cancelled with cancel(true), the loader and
 * pendingItem are set to null, and dialog 3 is removed. If no loader is present, nothing happens.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class CancelMetadataLoadListenerAlt
  implements DialogInterface.OnCancelListener
{
  final Audio63481 activity;

  CancelMetadataLoadListenerAlt(Audio63481 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onCancel(DialogInterface paramDialogInterface)
  {
    if (this.activity.infoLoader != null)
    {
      this.activity.infoLoader.cancel(true);
      this.activity.infoLoader = null;
      this.activity.pendingItem = null;
      this.activity.removeDialog(3);
    }
  }
}
