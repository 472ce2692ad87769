/*
 * Each run flips currentTimeView between visible and invisible, recording the shown state in
 * blinkHidden, so repeated runs make the time display blink.
 */
package com.dorvitor.english;

import android.view.View;

final class CursorBlinkTask implements Runnable {

    final Audio63648 audio;

    CursorBlinkTask(Audio63648 audio)
    {
        this.audio = audio;
    }

    @Override
    public void run() {
        // With no view, nothing toggles and blinkHidden keeps its value.
        if (audio.currentTimeView != null) {
            if (audio.blinkHidden) {
                audio.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                audio.currentTimeView.setVisibility(View.INVISIBLE);
            }
            // Flipped only after the view changes, so the next run reverses it.
            audio.blinkHidden = !audio.blinkHidden;
        }
    }	

}
