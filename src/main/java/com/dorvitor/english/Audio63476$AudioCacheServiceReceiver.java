package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63476$AudioCacheServiceReceiver extends BroadcastReceiver {

    /**
     * Not assigned in this class. onReceive only reads it.
     */
    Audio63476 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cache broadcasts are received but not acted on
    }

}
