package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for cache broadcasts, bound to one Audio63498 screen through activity.
 */
public class Audio63498$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio63498 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cache broadcasts need no handling on this screen.
    }
}
