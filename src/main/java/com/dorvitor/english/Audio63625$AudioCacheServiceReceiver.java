package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver with an empty onReceive; every broadcast it gets is ignored.
 */
public class Audio63625$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio63625 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts from the cache service are not handled here.
    }
}
