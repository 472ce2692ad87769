/*
 * Declares a field for the Audio63465 screen, and its onReceive returns without acting on any
 * broadcast.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63465$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio63465 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
