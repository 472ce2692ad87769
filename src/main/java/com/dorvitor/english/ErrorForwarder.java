/*
 * On a player error, sets the wrapper to ERROR and lets the wrapper's error listener, if any,
 * decide whether the error was handled.
 */
package com.dorvitor.english;

import android.media.MediaPlayer;

final class ErrorForwarder implements MediaPlayer.OnErrorListener
{
	final MediaPlayerWrapper owner;
	
	ErrorForwarder( MediaPlayerWrapper parent )
	{
		this.owner = parent;
	}
	
	@Override
	public boolean onError( MediaPlayer mp, int what, int extra )
	{
		owner.setState( MediaPlayerState.ERROR );
		
		// With no listener, false reports the error as unhandled to MediaPlayer.
		return owner.onErrorListener != null
			   ? owner.onErrorListener.onError( mp, what, extra )
			   : false;
	}
	
}
