/*
 * Holds one MediaPlayerWrapper, fixed at construction.
 */
package com.dorvitor.english;

public final class PlayerOwner
{
	final MediaPlayerWrapper wrapper;
	
	public PlayerOwner( MediaPlayerWrapper wrapper )
	{
		this.wrapper = wrapper;
	}
}
