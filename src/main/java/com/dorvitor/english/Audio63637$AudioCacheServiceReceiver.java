/*
 * A broadcast receiver tied to the audio screen; its onReceive takes no action for any intent it
 * is given.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63637$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio63637 activity;

    public void onReceive(Context context, Intent intent) {
        // Cache broadcasts need no handling here.
    }
}
