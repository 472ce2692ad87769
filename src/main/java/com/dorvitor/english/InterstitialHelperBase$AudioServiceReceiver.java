/*
 * Listens for player state-change broadcasts and, on the first pause after a capture was
 * requested, stores the current audio item in InterstitialHelperBase's shared static fields.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InterstitialHelperBase$AudioServiceReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent == null)
            return;

        String action = intent.getAction();
        if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action))
        {
            String stateExtra = intent.getStringExtra("com.dorvitor.english.extra.STATE");
            // valueOf needs the extra to name a PlayerState constant exactly.
            PlayerState state = PlayerState.valueOf(stateExtra);

            switch (state)
            {
                case Paused:
                    // capturePending works as a one-shot flag: it is cleared once the item is
                    // stored, so later pauses leave currentItem alone until it is set again.
                    if (InterstitialHelperBase.capturePending)
                    {
                        InterstitialHelperBase.currentItem = (AudioItem) intent.getParcelableExtra("com.dorvitor.english.extra.CURRENT_ITEM");
                        InterstitialHelperBase.capturePending = false;
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
