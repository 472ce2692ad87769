package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This class is responsible for receiving messages from the audio caching
 * service.
 */
public class Audio63628$AudioCacheServiceReceiver extends BroadcastReceiver {

    Audio63628 activity;

    /**
     * Only consults the fixed cache-update flag, which is false, so cache broadcasts change
     * nothing here.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Audio63628.isCacheUpdateEnabled();
    }

}
