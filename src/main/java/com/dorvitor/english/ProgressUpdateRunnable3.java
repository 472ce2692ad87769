/*
 * Refreshes the seek bar and time label from the service position. While playback continues, it
 * reposts the screen's progressUpdater on the seek bar one second later, so updates repeat until
 * playback stops or the service or seek bar is gone.
 */
package com.dorvitor.english;

final class ProgressUpdateRunnable3
    implements Runnable
{

    @Override
    public final void run()
    {
        if(playbackActivityV2.audioService != null)
        {
            if(playbackActivityV2.seekBar != null)
            {
                int position = playbackActivityV2.audioService.getPosition();
                // A position of -1 is still passed to the seek bar, but the label shows 0:00
                // instead of formatting -1.
                if(position != -1)
                {
                    playbackActivityV2.seekBar.setProgress(position);
                    playbackActivityV2.setCurrentTime(TimeFormatter.format(position));
                } else
                {
                    playbackActivityV2.seekBar.setProgress(position);
                    playbackActivityV2.setCurrentTime("0:00");
                }
                if(playbackActivityV2.audioService.isPlaying())
                    playbackActivityV2.seekBar.postDelayed(playbackActivityV2.progressUpdater, 1000L);
            } else
            {
                Audio63624.isFirstLaunch();
            }
        }
    }

    ProgressUpdateRunnable3(Audio63624 audio63624)
    {
        playbackActivityV2 = audio63624;
    }

    final Audio63624 playbackActivityV2;
}
