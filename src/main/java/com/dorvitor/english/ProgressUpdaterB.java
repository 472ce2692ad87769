/*
 * Updates the seek bar and current time text from the service position, then reschedules
 * seekRunnable one second later for as long as the service reports that it is playing.
 */
package com.dorvitor.english;

final class ProgressUpdaterB
   implements Runnable
{
final Audio63623 activity;

ProgressUpdaterB( final Audio63623 activity )
{
   this.activity  = activity;
}

public final void run()
{
   if (activity.audioService != null)
   {
      if (activity.seekBar != null)
      {
         final int   position = activity.audioService.getPosition();

         // A -1 position goes to setProgress unchanged, while the text shows 0:00.
         if (position != -1)
         {
            activity.seekBar.setProgress(position);

            final String timeDisplay   =
               TimeFormatter.format(position);

            activity.setCurrentTimeText(timeDisplay);
         }
         else
         {
            activity.seekBar.setProgress(position);

            activity.setCurrentTimeText("0:00");
         }

         // The refresh chain ends once isPlaying() is false.
         if (activity.audioService.isPlaying() == true)
            activity.seekBar.postDelayed(activity.seekRunnable,1000);
      }
      else
         Audio63623.isFeatureEnabled();
   }
}
}
