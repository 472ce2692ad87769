/*
 * Handles seek bar changes, but only those made by the user while a player service exists. The
 * player seeks only if this activity's playlist is the one playing; the time text follows the
 * thumb in either case.
 */
package com.dorvitor.english;

import android.widget.SeekBar;

final class Audio63486SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio63486 activity;
    Audio63486SeekBarListener(Audio63486 theActivity) { activity = theActivity; }
    
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && activity.playerService != null) { 
            if (activity.isPlayingPlaylist()) { activity.playerService.seekTo(progress); }
            activity.setCurrentTimeText(TimeFormatter.format(progress));
        }
    }

    /**
     * Touch start and stop are ignored; seeking happens on each progress change.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}
}
