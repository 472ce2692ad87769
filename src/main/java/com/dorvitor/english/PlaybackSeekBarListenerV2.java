/*
 * Seeks playback as the user drags the seek bar. Programmatic progress updates arrive with
 * fromUser false and are skipped, so they never trigger a seek.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class PlaybackSeekBarListenerV2
    implements android.widget.SeekBar.OnSeekBarChangeListener
{

    @Override
    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
    {
        if(fromUser)
        {
            if(playbackActivityV2.audioService != null)
            {
                // The time label tracks the drag even when a different playlist is playing; only
                // then is the service's position left alone.
                if(playbackActivityV2.isPlayingPlaylist())
                    playbackActivityV2.audioService.seekTo(progress);
                playbackActivityV2.setCurrentTime(TimeFormatter.format(progress));
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekbar)
    {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekbar)
    {
    }

    PlaybackSeekBarListenerV2(Audio63624 audio63624)
    {
        playbackActivityV2 = audio63624;
    }

    final Audio63624 playbackActivityV2;
}
