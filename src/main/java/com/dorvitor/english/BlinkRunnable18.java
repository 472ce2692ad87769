package com.dorvitor.english;

import android.view.View;

final class BlinkRunnable18 implements Runnable
{
	final Audio63679 playerActivity;

	BlinkRunnable18(Audio63679 playerActivity)
		{
		super();
		this.playerActivity = playerActivity;
		}

	@Override
	public void run()
		{
		// Does nothing until the time view exists. Each run applies blinkHidden and then flips
		// it, so repeated runs make the time blink.
		if (this.playerActivity.timeCurrentView != null)
			{
			boolean makeVisible = this.playerActivity.blinkHidden;

			if (makeVisible)
				{
				this.playerActivity.timeCurrentView.setVisibility(View.VISIBLE);
				}
			else
				{
				this.playerActivity.timeCurrentView.setVisibility(View.INVISIBLE);
				}

			this.playerActivity.blinkHidden = !this.playerActivity.blinkHidden;
			}
		}
	}
