package com.dorvitor.english;

import android.view.View;

final class BlinkRunnableAlt3 implements Runnable
{
	final Audio63680 playerActivity;

	BlinkRunnableAlt3(Audio63680 playerActivity)
		{
		super();
		this.playerActivity = playerActivity;
		}

	@Override
	public void run()
		{
		// Does nothing until the time view exists. mBlinkHidden acts as the blink phase: each run
		// shows the view when it is set, hides it otherwise, then flips it.
		if (this.playerActivity.mTimeCurrentView != null)
			{
			boolean makeVisible = this.playerActivity.mBlinkHidden;

			if (makeVisible)
				{
				this.playerActivity.mTimeCurrentView.setVisibility(View.VISIBLE);
				}
			else
				{
				this.playerActivity.mTimeCurrentView.setVisibility(View.INVISIBLE);
				}

			this.playerActivity.mBlinkHidden = !this.playerActivity.mBlinkHidden;
			}
		}
	}
