/*
 * Turns user drags on the seek bar into seeks on the player service and keeps the time label in
 * step.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class SeekChangeListener implements SeekBar.OnSeekBarChangeListener
{
    final Audio63638 activity;

    SeekChangeListener(Audio63638 paramActivity)
    {
        activity = paramActivity;
    }

    public final void onProgressChanged(SeekBar paramSeekBar, int paramInt, boolean paramBoolean)
    {
        // fromUser is false for setProgress calls made by code, so the progress runnable's own
        // updates never trigger seeks.
        if (paramBoolean && (activity.audioService != null))
        {
            // Seeks only when this activity's playlist is the one playing; the label updates
            // either way.
            if (activity.isPlayingThisPlaylist())
                activity.audioService.seekTo(paramInt);
            activity.setCurrentTime(TimeFormatter.format(paramInt));
        }
    }

    public final void onStartTrackingTouch(SeekBar paramSeekBar)
    {
    }

    public final void onStopTrackingTouch(SeekBar paramSeekBar)
    {
    }
}
