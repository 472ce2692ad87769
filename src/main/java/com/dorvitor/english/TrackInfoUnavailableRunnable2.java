/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, using the
 * Audio63662 activity as the toast's context.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable2 implements Runnable {

    final Audio63662 audio;

    TrackInfoUnavailableRunnable2(final Audio63662 a)
    {
        audio = a;
    }

    @Override
    public void run()
    {
        audio.removeDialog(3);

        Toast.makeText(audio,
                        R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG).show();
    }

}
