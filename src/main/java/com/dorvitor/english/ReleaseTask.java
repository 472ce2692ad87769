package com.dorvitor.english;

import android.media.MediaPlayer;

/**
 * Releases a {@link android.media.MediaPlayer}; run on a separate thread when the player is
 * still in the Preparing state.
 */
final class ReleaseTask implements Runnable
{
	private MediaPlayer player;

	ReleaseTask( MediaPlayer player )
	{
		this.player = player;
	}

	@Override
	public void run()
	{
		// The reference is cleared after release, so a second run does nothing.
		if ( player != null )
		{
			player.release();
			player = null;
		}
	}

}
