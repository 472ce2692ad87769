/*
 * A broadcast receiver whose onReceive ignores every intent it gets; its activity field starts
 * null and nothing here assigns it.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63651$AudioCacheServiceReceiver extends BroadcastReceiver {

    Audio63651 activity = null;

    @Override
    public void onReceive(Context context, Intent intent) {  
    }

}
