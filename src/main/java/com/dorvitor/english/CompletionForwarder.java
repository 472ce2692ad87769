/*
 * Marks the wrapper PLAYBACK_COMPLETED when the player finishes, then forwards the event to the
 * wrapper's completion listener if one is set.
 */
package com.dorvitor.english;

import android.media.MediaPlayer;

final class CompletionForwarder implements MediaPlayer.OnCompletionListener
{
	final MediaPlayerWrapper owner;
	
	CompletionForwarder( MediaPlayerWrapper parent )
	{
		this.owner = parent;
	}
	
	@Override
	public void onCompletion( MediaPlayer mp )
	{
		// The state changes first, so a forwarded listener already sees PLAYBACK_COMPLETED.
		owner.setState( MediaPlayerState.PLAYBACK_COMPLETED );
		
		if ( owner.onCompletionListener != null )
		{
			owner.onCompletionListener.onCompletion( mp );
		}
	}
	
}
