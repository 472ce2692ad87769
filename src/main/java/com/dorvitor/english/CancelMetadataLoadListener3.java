package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Stops a pending metadata load when its dialog is cancelled.
 */
final class CancelMetadataLoadListener3
  implements DialogInterface.OnCancelListener
{
  final AudioPlaybackActivity activity;

  CancelMetadataLoadListener3(AudioPlaybackActivity paramAudioPlaybackActivity)
  {
    this.activity = paramAudioPlaybackActivity;
  }

  @Override
  public final void onCancel(DialogInterface paramDialogInterface)
  {
    // With no task in progress nothing is undone, and dialog 3 is not removed here.
    if (this.activity.trackInfoTask != null)
    {
      // cancel(true) may interrupt the worker thread if it is running.
      this.activity.trackInfoTask.cancel(true);
      AudioPlaybackActivity.access$5100(this.activity);
      AudioPlaybackActivity.access$4400(this.activity);
      this.activity.removeDialog(3);
    }
  }
}
