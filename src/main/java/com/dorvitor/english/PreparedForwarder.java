/*
 * Marks the wrapper PREPARED once asynchronous preparation finishes, then forwards the event to
 * the wrapper's prepared listener if one is set.
 */
package com.dorvitor.english;

import android.media.MediaPlayer;

final class PreparedForwarder implements MediaPlayer.OnPreparedListener
{
	final MediaPlayerWrapper owner;
	
	PreparedForwarder( MediaPlayerWrapper owner )
	{
		this.owner = owner;
	}
	
	@Override
	public void onPrepared( MediaPlayer mp )
	{
		// Updating state first means the listener can call start(), which checks the state.
		owner.setState( MediaPlayerState.PREPARED );
		
		if ( owner.onPreparedListener != null )
		{
			owner.onPreparedListener.onPrepared( mp );
		}
	}	
}
