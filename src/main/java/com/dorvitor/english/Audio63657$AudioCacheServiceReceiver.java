package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A broadcast receiver bound to this activity; receiving a broadcast does nothing.
 */
public class Audio63657$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio63657 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cache broadcasts need no handling in this activity.
    }
}
