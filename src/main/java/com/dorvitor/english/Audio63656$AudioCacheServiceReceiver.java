/*
 * Broadcast receiver tied to the audio screen; its onReceive leaves every intent unhandled.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63656$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio63656 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
