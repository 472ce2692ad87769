/*
 * Seeks playback when the user drags the seek bar. Progress changes made by code, such as periodic
 * updates, arrive with fromUser false and are ignored, so they never seek back.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class PlaybackSeekBarListener
        implements android.widget.SeekBar.OnSeekBarChangeListener
{

    @Override
    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
    {
        if(fromUser)
        {
            if(playbackActivity.audioService != null)
            {
                // The time label follows the drag even when another playlist is playing; in that
                // case the service position is left untouched.
                if(playbackActivity.isPlayingCurrentPlaylist())
                    playbackActivity.audioService.seekTo(progress);
                playbackActivity.setCurrentTimeText(TimeFormatter.format(progress));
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

    PlaybackSeekBarListener(Audio63623 audio63623)
    {
        playbackActivity = audio63623;
    }

    final Audio63623 playbackActivity;
}
