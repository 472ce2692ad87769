package com.dorvitor.english;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a {@link Playlist}. A screen builds its own from its resource arrays; its
 * PlaylistManager builds the expanded one on its worker thread, where {@link #build()} replaces
 * every {@link TrackType#PLAYLIST} track by the entries of its .m3u or .pls file
 * ({@link PlaylistExpander}). The manager may {@link #cancel()} a build from another thread.
 */
public class PlaylistBuilder
{
	private String id;
	private String name;
	private String description;
	private String owner;
	private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private final List<AudioItem> tracks = new ArrayList<AudioItem>();
	private volatile TaskState state = TaskState.PENDING;

	/**
	 * For a screen, which adds its tracks with {@link #setTracks}; the context is not kept.
	 */
	public PlaylistBuilder( Context context )
	{
	}

	/**
	 * For a manager, with the id and name of the playlist it expands.
	 */
	public PlaylistBuilder( String id, String name )
	{
		this.id = id;
		this.name = name;
	}

	/**
	 * @param id e.g. "Audio63452/playlist_470565_492409_63452"; two playlists with the same id are
	 *            the same playlist
	 */
	public PlaylistBuilder setId( String id )
	{
		this.id = id;
		return this;
	}

	public PlaylistBuilder setDescription( String description )
	{
		this.description = description;
		return this;
	}

	/**
	 * @param owner the class name of the screen the playlist belongs to
	 */
	public PlaylistBuilder setOwner( String owner )
	{
		this.owner = owner;
		return this;
	}

	/**
	 * {@link PlaylistLoadMode#AUTOMATIC} is the only mode: the tracks load when the playlist is
	 * built, so there is nothing to keep.
	 */
	public PlaylistBuilder setLoadMode( PlaylistLoadMode loadMode )
	{
		return this;
	}

	public PlaylistBuilder setPlayOrder( PlayOrder playOrder )
	{
		this.playOrder = playOrder;
		return this;
	}

	public PlaylistBuilder setRepeatMode( RepeatMode repeatMode )
	{
		this.repeatMode = repeatMode;
		return this;
	}

	/**
	 * Adds the tracks of a screen's four string-array resources.
	 */
	public PlaylistBuilder setTracks( Context context, int filesResId, int titlesResId,
			int descriptionsResId, int typesResId )
	{
		Resources res = context.getResources();
		return addTracks( res.getStringArray( filesResId ), res.getStringArray( titlesResId ),
				res.getStringArray( descriptionsResId ), res.getStringArray( typesResId ) );
	}

	/**
	 * Adds one track per file, with the title, description and type (a {@link TrackType} name)
	 * at the same index.
	 */
	public PlaylistBuilder addTracks( String[] files, String[] titles, String[] descriptions,
			String[] types )
	{
		for ( int i = 0; i < files.length; i++ )
		{
			tracks.add( new AudioItem( files[i], titles[i], descriptions[i], TrackType.valueOf( types[i] ),
					"", "", "" ) );
		}
		return this;
	}

	/**
	 * @return the playlist, or null when the build was cancelled or a playlist file could not be
	 *         read
	 */
	public Playlist build()
	{
		synchronized ( this )
		{
			if ( state == TaskState.CANCELLED )
			{
				return null;
			}
			state = TaskState.RUNNING;
		}
		List<AudioItem> items = new ArrayList<AudioItem>();
		for ( AudioItem track : tracks )
		{
			if ( track.getType() == TrackType.PLAYLIST )
			{
				try
				{
					items.addAll( PlaylistExpander.expand( track ) );
				}
				catch ( IOException e )
				{
					e.printStackTrace();
					if ( state != TaskState.CANCELLED )
					{
						state = TaskState.FAILED;
					}
					return null;
				}
			}
			else
			{
				items.add( track );
			}
			if ( state == TaskState.CANCELLED )
			{
				return null;
			}
		}
		Playlist playlist = new Playlist( id, name, description, "", owner, items );
		playlist.setRepeatMode( repeatMode );
		playlist.setPlayOrder( playOrder );
		if ( playOrder == PlayOrder.SHUFFLE )
		{
			playlist.shuffle();
		}
		if ( state == TaskState.RUNNING )
		{
			state = TaskState.FINISHED;
		}
		return playlist;
	}

	public synchronized void cancel()
	{
		state = TaskState.CANCELLED;
	}

	public boolean isPending()
	{
		return state == TaskState.PENDING;
	}

	public boolean isRunning()
	{
		return state == TaskState.RUNNING;
	}

	public boolean isCancelled()
	{
		return state == TaskState.CANCELLED;
	}
}
