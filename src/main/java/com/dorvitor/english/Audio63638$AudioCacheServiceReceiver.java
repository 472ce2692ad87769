/*
 * Declares a broadcast receiver that keeps a reference to the audio list screen in its activity
 * field, and whose onReceive changes no state.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63638$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio63638 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
