/*
 * A receiver holding an Audio63633 field whose onReceive ignores every intent and changes no
 * state.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63633$AudioCacheServiceReceiver
extends BroadcastReceiver {
    Audio63633 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
