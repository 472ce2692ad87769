/*
 * Copies the service's playback position into the seek bar and the current-time text. It reposts
 * activity.progressUpdater every 1000 ms while the service reports playing, so updates stop once
 * playback stops.
 */
package com.dorvitor.english;

final class ProgressUpdateTask12
  implements Runnable
{
  final Audio63481 activity;

  ProgressUpdateTask12(Audio63481 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    if (this.activity.audioService != null)
      if (this.activity.seekBar != null)
      {
        int i = this.activity.audioService.getPosition();
        // A position of -1 is still written to the seek bar, but the text shows "0:00" instead of
        // a formatted -1.
        if (i != -1)
        {
          this.activity.seekBar.setProgress(i);
          this.activity.setCurrentTime(TimeFormatter.format(i));
        }
        else
        {
          this.activity.seekBar.setProgress(i);
          this.activity.setCurrentTime("0:00");
        }
        // The repost happens only while playing; after a pause or stop, nothing runs again until
        // something posts the updater anew.
        if (this.activity.audioService.isPlaying())
          this.activity.seekBar.postDelayed(this.activity.progressUpdater, 1000L);
      }
      else
      {
        // Without a seek bar, nothing more is done.
      }
  }
}
