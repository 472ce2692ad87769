package com.dorvitor.english;

import android.view.View;

final class BlinkRunnable5
    implements Runnable
{

    @Override
    public final void run()
    {
        // Each run shows or hides the time label according to blinkHidden, then flips blinkHidden,
        // so successive runs alternate. INVISIBLE keeps the label's layout space.
        if(playbackActivityV2.currentTimeView != null)
        {
            if(playbackActivityV2.blinkHidden)
                playbackActivityV2.currentTimeView.setVisibility(View.VISIBLE);
            else
                playbackActivityV2.currentTimeView.setVisibility(View.INVISIBLE);
            boolean toggled;
            Audio63624 audio63624;
            if(!playbackActivityV2.blinkHidden)
                toggled = true;
            else
                toggled = false;
            audio63624 = playbackActivityV2;
            audio63624.blinkHidden = toggled;
        }
    }

    BlinkRunnable5(Audio63624 audio63624)
    {
        playbackActivityV2 = audio63624;
    }

    final Audio63624 playbackActivityV2;
}
