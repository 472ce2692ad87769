package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This class is used to receive broadcasts from the audio cache service.
 */
public class Audio63646$AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * Not assigned in this class. onReceive only copies it into a local.
     */
    Audio63646 activity;

    /*
     * (non-Javadoc)
     * @see
     * android.content.BroadcastReceiver#onReceive(android.content.Context
     * , android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
