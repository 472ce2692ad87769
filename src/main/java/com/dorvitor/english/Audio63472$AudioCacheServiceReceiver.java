package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives cache service broadcasts and ignores every one of them.
 */
public class Audio63472$AudioCacheServiceReceiver extends BroadcastReceiver {

    Audio63472 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cache service broadcasts need no handling here.
    }

}
