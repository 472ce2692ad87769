/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for the activity, which
 * registers it in onStart and unregisters it in onStop; the activity reference is fixed at
 * construction.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63643$SetRingtoneReceiver extends BroadcastReceiver
{
  final Audio63643 activity;

  public Audio63643$SetRingtoneReceiver(Audio63643 activity)
  {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if (!"com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action))
    {
      // The result of this check is not acted upon.
      "com.dorvitor.english.SetRingtoneService.ERROR".equals(action);
    }
  }
}
