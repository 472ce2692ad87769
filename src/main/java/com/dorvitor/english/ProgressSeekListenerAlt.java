/*
 * Applies user drags on the seek bar while an audio service is bound. The player seeks only while
 * the activity's playlist is playing, and the current-time text always follows the thumb.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class ProgressSeekListenerAlt
    implements android.widget.SeekBar.OnSeekBarChangeListener
{
    final Audio63490 activity;

    ProgressSeekListenerAlt(Audio63490 paramAudio)
    {
        activity = paramAudio;
    }

    @Override
    public final void onProgressChanged(SeekBar paramSeekBar, int paramInt, boolean paramBoolean)
    {
        // Progress set from code arrives with paramBoolean false and is ignored here, so the
        // timer's setProgress calls never trigger a seek.
        if (paramBoolean && activity.audioService != null)
        {
            if (activity.isPlayingPlaylist())
                activity.audioService.seekTo(paramInt);
            activity.setCurrentTimeText(TimeFormatter.format(paramInt));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar paramSeekBar)
    {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar paramSeekBar)
    {
    }
}
