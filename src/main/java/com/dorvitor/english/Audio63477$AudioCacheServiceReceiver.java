/*
 * A broadcast receiver with an activity field, whose onReceive does nothing with any intent it
 * receives.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63477$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio63477 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
