/*
 * Ends a failed track-info lookup on Audio63639: dialog 3 is removed and a long toast shows the
 * unable_to_get_track_info text.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class AudioTrackInfoFailedTask implements Runnable
{
    final Audio63639 audio;
    
    AudioTrackInfoFailedTask(final Audio63639 audio) {
        this.audio = audio;
    }
    
    /**
     * Closes dialog 3 without opening the info dialog.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
