package com.dorvitor.english;

import android.view.View;

final class BlinkRunnableAlt3 implements Runnable
{
	final SoundPickerActivity playerActivity;

	BlinkRunnableAlt3(SoundPickerActivity playerActivity)
		{
		super();
		this.playerActivity = playerActivity;
		}

	@Override
	public void run()
		{
		// Does nothing until the time view exists. loadPending acts as the blink phase: each run
		// shows the view when it is set, hides it otherwise, then flips it.
		if (this.playerActivity.timeCurrentView != null)
			{
			boolean makeVisible = this.playerActivity.loadPending;

			if (makeVisible)
				{
				this.playerActivity.timeCurrentView.setVisibility(View.VISIBLE);
				}
			else
				{
				this.playerActivity.timeCurrentView.setVisibility(View.INVISIBLE);
				}

			this.playerActivity.loadPending = !this.playerActivity.loadPending;
			}
		}
	}
