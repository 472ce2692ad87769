/*
 * Broadcast receiver carrying an Audio63664 reference; each delivery calls the static
 * isCacheUpdateEnabled check and does nothing more.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63664$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio63664 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        Audio63664.isCacheUpdateEnabled();
    }
}
