/*
 * A broadcast receiver holding a reference to the audio screen, whose onReceive ignores every
 * broadcast it gets.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63636$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio63636 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
