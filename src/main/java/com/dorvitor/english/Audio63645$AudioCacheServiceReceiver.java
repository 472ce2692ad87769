package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for cache service broadcasts. onReceive ignores every intent it receives.
 */
public class Audio63645$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Audio63645 activity;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Cache service broadcasts need no handling here
    }

}
