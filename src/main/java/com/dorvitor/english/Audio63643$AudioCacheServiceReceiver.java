package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Cache broadcast receiver. onReceive only reads its activity field.
 */
public class Audio63643$AudioCacheServiceReceiver extends BroadcastReceiver {
  Audio63643 activity;
  
  @Override
  public void onReceive(Context context, Intent intent) {
    // No cache broadcast is acted upon here.
  }
}
