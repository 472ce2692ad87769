package com.dorvitor.english;

import android.view.View;

final class BlinkIndicatorTask5 implements Runnable {
    final Audio63675 activity;
    BlinkIndicatorTask5(Audio63675 host) { activity = host; }
        
    /**
     * Each run toggles the time label between visible and invisible; blinkHidden holds which
     * state comes next.
     */
    public final void run() {
        if (activity.currentTimeView == null) return;
        if (activity.blinkHidden) activity.currentTimeView.setVisibility(View.VISIBLE);
        else activity.currentTimeView.setVisibility(View.INVISIBLE);
        activity.blinkHidden = !activity.blinkHidden;
    }
}
