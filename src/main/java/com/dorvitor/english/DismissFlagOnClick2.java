package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo on a button click. The cancel path is handled by a separate listener.
 */
final class DismissFlagOnClick2
  implements DialogInterface.OnClickListener
{
  final AudioPlaybackActivity activity;

  DismissFlagOnClick2(AudioPlaybackActivity paramAudioPlaybackActivity)
  {
    this.activity = paramAudioPlaybackActivity;
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    this.activity.showingTrackInfo = false;
  }
}
