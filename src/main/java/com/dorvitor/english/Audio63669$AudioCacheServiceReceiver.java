package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * onReceive ignores every intent, so this receiver changes no activity state.
 */
public class Audio63669$AudioCacheServiceReceiver extends BroadcastReceiver {
   Audio63669 activity;

   @Override
   public void onReceive(Context context, Intent intent) {
      // Cache service broadcasts need no handling in the activity
   }
}
