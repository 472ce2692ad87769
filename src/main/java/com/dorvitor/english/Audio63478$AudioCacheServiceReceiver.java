/*
 * A broadcast receiver tied to the audio screen whose onReceive ignores every intent it is given.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63478$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio63478 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
