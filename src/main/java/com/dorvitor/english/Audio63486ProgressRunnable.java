/*
 * Updates the seek bar and time text from the player position. While the player is playing, it
 * reposts progressRunnable one second later, so the loop stops by itself once playback stops.
 */
package com.dorvitor.english;

final class Audio63486ProgressRunnable implements Runnable {
   final Audio63486 activity;
   Audio63486ProgressRunnable(Audio63486 theActivity) { activity = theActivity; }
   
   @Override
   public void run() {
       if (activity.playerService == null) { return; }         
       if (activity.seekBar != null) {            
           int position = activity.playerService.getPosition();
           // A position of -1 shows "0:00" as the time text; any other value is formatted with
           // TimeFormatter.
           if (position != -1) {
               activity.seekBar.setProgress(position);
               activity.setCurrentTimeText(TimeFormatter.format(position));
           } else {
               activity.seekBar.setProgress(position);
               activity.setCurrentTimeText("0:00");
           }
           // With no seek bar, nothing is reposted and the loop ends.
           if (activity.playerService.isPlaying()) {
               activity.seekBar.postDelayed(activity.progressRunnable, 1000);
           }
       }   
   }
}
