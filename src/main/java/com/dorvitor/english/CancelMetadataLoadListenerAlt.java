package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Stops a pending info load when its dialog is cancelled.
 */
final class CancelMetadataLoadListenerAlt
  implements DialogInterface.OnCancelListener
{
  final AudioPlaybackActivityAlt activity;

  CancelMetadataLoadListenerAlt(AudioPlaybackActivityAlt paramAudioPlaybackActivityAlt)
  {
    this.activity = paramAudioPlaybackActivityAlt;
  }

  @Override
  public final void onCancel(DialogInterface paramDialogInterface)
  {
    // With no loader in progress nothing is undone, and dialog 3 is not removed here.
    if (this.activity.infoLoader != null)
    {
      // cancel(true) may interrupt the worker thread if it is running.
      this.activity.infoLoader.cancel(true);
      AudioPlaybackActivityAlt.access$5100(this.activity);
      AudioPlaybackActivityAlt.access$4400(this.activity);
      this.activity.removeDialog(3);
    }
  }
}
