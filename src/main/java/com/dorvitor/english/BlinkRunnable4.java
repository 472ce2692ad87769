package com.dorvitor.english;

import android.view.View;

/**
 * Each run flips the current time view between visible and invisible, using blinkHidden as
 * the blink phase. Nothing happens without the view.
 */
final class BlinkRunnable4
   implements Runnable
{
final Audio63622 activity;

BlinkRunnable4( final Audio63622 activity )
{
   this.activity  = activity;
}

public final void run()
{
   if (activity.timeCurrentView != null)
   {
      if (activity.blinkHidden == true)
         activity.timeCurrentView.setVisibility(View.VISIBLE);
      else
         activity.timeCurrentView.setVisibility(View.INVISIBLE);

      activity.blinkHidden  = (! activity.blinkHidden);
   }
}
}
