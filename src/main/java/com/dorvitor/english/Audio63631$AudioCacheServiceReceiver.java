/*
 * A broadcast receiver whose onReceive is empty, so any broadcast delivered to it leaves the
 * screen unchanged.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63631$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Audio63631    activity;
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Cache broadcasts need no handling here.
    }
}
