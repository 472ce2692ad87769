/*
 * Receives broadcasts for an Audio63672 activity; its onReceive does nothing with any intent it
 * gets.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63672$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Audio63672 activity;
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
