package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for RINGTONE_SET and ERROR and unregistered in onStop; both broadcasts are
 * ignored.
 */
public class Audio63669$SetRingtoneReceiver extends BroadcastReceiver {
      /*
      * Keep reference to the parent object, so that we know who to notify.
      */
      final Audio63669 activity;
      
      public Audio63669$SetRingtoneReceiver(Audio63669 activity) {
      super();
      this.activity = activity;
      }
   
   @Override
   public void onReceive(Context context, Intent intent) {
      // Neither a set ringtone nor an error needs an update in the activity
   }
}
