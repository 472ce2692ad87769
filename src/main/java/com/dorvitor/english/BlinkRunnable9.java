package com.dorvitor.english;

import android.view.View;

final class BlinkRunnable9 implements Runnable
{
    final Audio63638 activity;

    BlinkRunnable9(Audio63638 paramActivity)
    {
        activity = paramActivity;
    }

    /**
     * Each run flips blinkHidden, so repeated runs alternate between visible and invisible
     * (which keeps its layout space).
     */
    public final void run()
    {
        if (activity.currentTimeView != null)
        {
            if (activity.blinkHidden)
                activity.currentTimeView.setVisibility(View.VISIBLE);
            else
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            activity.blinkHidden = !activity.blinkHidden;
        }
    }
}
