/*
 * Listens for the ringtone service's success and error broadcasts and takes no action on either;
 * it only keeps the screen given to its constructor.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63645$SetRingtoneReceiver extends BroadcastReceiver
{
    final Audio63645 activity;
    
    public Audio63645$SetRingtoneReceiver(Audio63645 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String messageType = intent.getAction();
        
        if ("com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(messageType))
        {
            // No-op
        }
        else if ("com.dorvitor.english.SetRingtoneService.ERROR".equals(messageType))
        {
            // No-op
        }
    }

}
