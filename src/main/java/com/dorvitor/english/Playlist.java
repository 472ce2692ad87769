package com.dorvitor.english;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of {@link AudioItem}s with the current track, the repeat mode and the play
 * order. Under {@link PlayOrder#SHUFFLE} the tracks follow a shuffled order made by
 * {@link #shuffle()}; otherwise they follow the list. The screen and {@link AudioService} may hold
 * the same instance; two instances with the same id are the same playlist.
 */
public final class Playlist
{
	private static final Random RANDOM = new Random();

	private final String id;
	private final String name;
	private final String description;
	private final String folder;
	private final String owner;
	private final List<AudioItem> items;

	private int currentIndex = -1;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
	private PlayerState playerState = PlayerState.Stopped;
	/** order[position] is the index of the track played at that position. */
	private int[] order;

	/**
	 * @param id identifies the playlist, e.g. "Audio63452/playlist_470565_492409_63452"
	 * @param folder the assets folder that asset track uris are relative to, or "" for none
	 * @param owner the class name of the screen that built it
	 */
	public Playlist( String id, String name, String description, String folder, String owner,
			List<AudioItem> items )
	{
		this.id = id != null ? id : "";
		this.name = name != null ? name : "";
		this.description = description != null ? description : "";
		this.folder = folder != null ? folder : "";
		this.owner = owner != null ? owner : "";
		this.items = new ArrayList<AudioItem>( items );
		this.order = sequentialOrder( this.items.size() );
	}

	private static int[] sequentialOrder( int size )
	{
		int[] order = new int[size];
		for ( int i = 0; i < size; i++ )
		{
			order[i] = i;
		}
		return order;
	}

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	public String getFolder()
	{
		return folder;
	}

	public String getOwner()
	{
		return owner;
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex( int index )
	{
		return index >= 0 && index < items.size();
	}

	/**
	 * @return the item at index, or null when index is out of range.
	 */
	public AudioItem getItem( int index )
	{
		return isValidIndex( index ) ? items.get( index ) : null;
	}

	/**
	 * @return the uri of the item at index, or null when index is out of range.
	 */
	public String getItemUri( int index )
	{
		return isValidIndex( index ) ? items.get( index ).getUri() : null;
	}

	/**
	 * @return the index of the current track, or -1 when there is none.
	 */
	public int getCurrentIndex()
	{
		return currentIndex;
	}

	/**
	 * An index out of range leaves no current track (-1).
	 */
	public void setCurrentIndex( int index )
	{
		currentIndex = isValidIndex( index ) ? index : -1;
	}

	public boolean isCurrentIndex( int index )
	{
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem( currentIndex );
	}

	/**
	 * @return the index of the first item that {@link AudioItem#isSameAs} item, or -1.
	 */
	public int indexOf( AudioItem item )
	{
		for ( int i = 0; i < items.size(); i++ )
		{
			if ( items.get( i ).isSameAs( item ) )
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return the index of the first item with this uri, or -1.
	 */
	public int indexOfUri( String uri )
	{
		for ( int i = 0; i < items.size(); i++ )
		{
			if ( items.get( i ).getUri().equals( uri ) )
			{
				return i;
			}
		}
		return -1;
	}

	public RepeatMode getRepeatMode()
	{
		return repeatMode;
	}

	public void setRepeatMode( RepeatMode repeatMode )
	{
		this.repeatMode = repeatMode;
	}

	public PlayOrder getPlayOrder()
	{
		return playOrder;
	}

	/**
	 * SEQUENTIAL puts the tracks back in list order. SHUFFLE keeps the present order until
	 * {@link #shuffle()} is called.
	 */
	public void setPlayOrder( PlayOrder playOrder )
	{
		this.playOrder = playOrder;
		if ( playOrder == PlayOrder.SEQUENTIAL )
		{
			order = sequentialOrder( items.size() );
		}
	}

	/**
	 * Makes a new random order. The current track comes first, so every other track plays once
	 * after it.
	 */
	public void shuffle()
	{
		List<Integer> shuffled = new ArrayList<Integer>();
		for ( int i = 0; i < items.size(); i++ )
		{
			if ( i != currentIndex )
			{
				shuffled.add( i );
			}
		}
		Collections.shuffle( shuffled, RANDOM );
		if ( isValidIndex( currentIndex ) )
		{
			shuffled.add( 0, currentIndex );
		}
		for ( int i = 0; i < shuffled.size(); i++ )
		{
			order[i] = shuffled.get( i );
		}
	}

	/**
	 * True when other plays its tracks in the same order (as the same instance always does).
	 */
	public boolean hasSameOrder( Playlist other )
	{
		return other != null && playOrder == other.playOrder && Arrays.equals( order, other.order );
	}

	/**
	 * Same playlist: same id, whatever the instance.
	 */
	public boolean isSamePlaylist( Playlist other )
	{
		return other != null && id.equals( other.id );
	}

	private int positionOf( int index )
	{
		for ( int pos = 0; pos < order.length; pos++ )
		{
			if ( order[pos] == index )
			{
				return pos;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track in play order. A finished track ({@link AdvanceReason#COMPLETED})
	 * stays current under {@link RepeatMode#ONE_TRACK}. Past the last track the playlist starts
	 * again under {@link RepeatMode#ALL_TRACKS}; otherwise it stays where it is.
	 * 
	 * @return false when there is no next track.
	 */
	public boolean next( AdvanceReason reason )
	{
		if ( items.isEmpty() )
		{
			return false;
		}
		if ( reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK
				&& isValidIndex( currentIndex ) )
		{
			return true;
		}
		int pos = positionOf( currentIndex ) + 1;
		if ( pos >= order.length )
		{
			if ( repeatMode != RepeatMode.ALL_TRACKS )
			{
				return false;
			}
			pos = 0;
		}
		currentIndex = order[pos];
		return true;
	}

	/**
	 * Moves to the previous track in play order. Before the first track the playlist goes to the
	 * last under {@link RepeatMode#ALL_TRACKS}; otherwise it stays where it is. With no current
	 * track the first one becomes current.
	 * 
	 * @return false when there is no previous track.
	 */
	public boolean previous()
	{
		if ( items.isEmpty() )
		{
			return false;
		}
		int pos = positionOf( currentIndex );
		if ( pos == -1 )
		{
			pos = 0;
		}
		else if ( pos == 0 )
		{
			if ( repeatMode != RepeatMode.ALL_TRACKS )
			{
				return false;
			}
			pos = order.length - 1;
		}
		else
		{
			pos--;
		}
		currentIndex = order[pos];
		return true;
	}

	/**
	 * The state of the player for this playlist, as {@link AudioService} last set it.
	 */
	public PlayerState getPlayerState()
	{
		return playerState;
	}

	public void setPlayerState( PlayerState playerState )
	{
		this.playerState = playerState;
	}

	/**
	 * A screen's playlist is expandable when one of its tracks is a {@link TrackType#PLAYLIST}
	 * file, which the screen's PlaylistManager replaces by its entries.
	 * 
	 * @param typesResId the screen's track types array
	 * @param filesResId the screen's track files array
	 */
	public static boolean isExpandable( Context context, int typesResId, int filesResId )
	{
		Resources res = context.getResources();
		String[] types = res.getStringArray( typesResId );
		String[] files = res.getStringArray( filesResId );
		for ( int i = 0; i < types.length && i < files.length; i++ )
		{
			if ( TrackType.valueOf( types[i] ) == TrackType.PLAYLIST )
			{
				return true;
			}
		}
		return false;
	}
}
