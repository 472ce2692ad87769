/*
 * Broadcast receiver that holds an Audio63468 reference and takes no action on any intent it
 * receives.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63468$AudioCacheServiceReceiver extends BroadcastReceiver {

    Audio63468 activity;

    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
}
