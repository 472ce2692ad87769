package com.dorvitor.english;

import android.view.View;

/**
 * Each run flips the current time view between visible and invisible, using blinkHidden as the
 * phase.
 * Nothing happens without the view.
 */
final class BlinkRunnableB
   implements Runnable
{
final Audio63623 activity;

BlinkRunnableB( final Audio63623 activity )
{
   this.activity  = activity;
}

public final void run()
{
   if (activity.currentTimeView != null)
   {
      if (activity.blinkHidden == true)
         activity.currentTimeView.setVisibility(View.VISIBLE);
      else
         activity.currentTimeView.setVisibility(View.INVISIBLE);

      activity.blinkHidden    = (! activity.blinkHidden);
   }
}
}
