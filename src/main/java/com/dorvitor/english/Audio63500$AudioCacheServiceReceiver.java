/*
 * A broadcast receiver that accepts any intent and takes no action; its onReceive body is empty.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver for AudioCacheService messages; ignores them
 */
public class Audio63500$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio63500         activity;
    
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
