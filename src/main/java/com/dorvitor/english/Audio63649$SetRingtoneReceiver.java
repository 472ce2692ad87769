/*
 * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts; onReceive reads the action
 * but changes no state and shows nothing for either outcome.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63649$SetRingtoneReceiver extends BroadcastReceiver {
  final Audio63649 activity;

  public Audio63649$SetRingtoneReceiver(Audio63649 audio63649) {
    activity = audio63649;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (!"com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action)) {
      "com.dorvitor.english.SetRingtoneService.ERROR".equals(action);
    }
  }
}
