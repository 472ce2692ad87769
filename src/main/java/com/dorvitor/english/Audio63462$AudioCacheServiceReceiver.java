/*
 * Broadcast receiver with an activity field whose onReceive takes no action on any intent.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63462$AudioCacheServiceReceiver extends BroadcastReceiver {

    Audio63462 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
