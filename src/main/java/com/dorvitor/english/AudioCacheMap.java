/*
 * Keeps one CacheItem per track URI in a HashMap. Reads go through getItem, which falls back to
 * CacheItem.empty(), while every setter goes through track, which creates the entry first. Status
 * changes pass through changeStatus, which calls the listener only when the state really differs,
 * and does so while the map's lock is held. The map is written out as a JSON array by toJson and
 * as a Parcel by writeToParcel. Their readers, fromJson and CREATOR, must take the fields uri,
 * state, downloaded, file and position under the same keys and in the same order.
 */
package com.dorvitor.english;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The audio cache's entries, keyed by track URI. A setter on an untracked URI starts tracking it.
 * Screens' tasks read it off the UI thread, so every method on the entries locks. It travels to
 * AudioCacheSaver and back from AudioCacheLoader as a Parcelable, and is stored as JSON.
 */
public final class AudioCacheMap implements AudioCache, Parcelable
{
	/** The shared cache with nothing in it. */
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Relative to external storage; getAudioCacheDir joins it to
	 * Environment.getExternalStorageDirectory() on each call, so the path follows whatever that
	 * returns at the time.
	 */
	private static final String CACHE_DIR = "Android/data/com.dorvitor.english/cache/audio";

	/**
	 * A plain HashMap with no locking of its own, so it is only touched in synchronized methods or
	 * on a fresh map inside fromJson and createFromParcel.
	 */
	private final HashMap< String, CacheItem > items = new HashMap< String, CacheItem >();
	/**
	 * Null until setListener, and changeStatus skips the callback while it is null. It is not
	 * written to JSON or Parcel, so a loaded or unparcelled map has no listener.
	 */
	private CacheListener listener;

	public AudioCacheMap()
	{
	}

	/**
	 * Callers must hold the lock or own a map no other thread sees yet. A missing URI gets a new
	 * CacheItem, so isTracked is true for it from here on.
	 */
	private CacheItem track( String fromURI )
	{
		CacheItem item = items.get( fromURI );
		if ( item == null )
		{
			item = new CacheItem();
			items.put( fromURI, item );
		}
		return item;
	}

	private void changeStatus( String fromURI, CacheItem item, CacheState status )
	{
		// Setting the state an item already has is silent: setStatus(uri, s) on an item already in
		// s never reaches the listener.
		if ( item.state != status )
		{
			item.state = status;
			if ( listener != null )
			{
				listener.onStatusChanged( fromURI, status );
			}
		}
	}

	@Override
	public synchronized CacheItem getItem( String fromURI )
	{
		CacheItem item = items.get( fromURI );
		// Unlike the setters, a lookup of an untracked URI does not add it.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getAudioCacheDir()
	{
		return new File( Environment.getExternalStorageDirectory(), CACHE_DIR ).getPath();
	}

	@Override
	public synchronized boolean isTracked( String fromURI )
	{
		return items.containsKey( fromURI );
	}

	@Override
	public synchronized boolean isCached( String fromURI )
	{
		return getItem( fromURI ).downloaded;
	}

	@Override
	public synchronized CacheState getStatus( String fromURI )
	{
		return getItem( fromURI ).state;
	}

	@Override
	public synchronized String getFilePath( String fromURI )
	{
		return getItem( fromURI ).filePath;
	}

	@Override
	public synchronized String getFileName( String fromURI )
	{
		String path = getFilePath( fromURI );
		// An empty path gives "" directly instead of going through File.
		return path.length() > 0 ? new File( path ).getName() : "";
	}

	/**
	 * The URI's hash keeps two tracks with the same file name apart:
	 * "http://host/a/talk.mp3" gives ".../cache/audio/1b2c3d4e-talk.mp3".
	 */
	@Override
	public String createFilePath( String fromURI )
	{
		// Reads no entries and does not start tracking the URI, so it needs no lock.
		String name = Integer.toHexString( fromURI.hashCode() ) + "-" + URLUtil.guessFileName( fromURI, null, null );
		return new File( getAudioCacheDir(), name ).getPath();
	}

	@Override
	public synchronized void setPosition( String fromURI, int position )
	{
		track( fromURI ).position = position;
	}

	@Override
	public synchronized void setStatus( String fromURI, CacheState status )
	{
		changeStatus( fromURI, track( fromURI ), status );
	}

	@Override
	public synchronized void setFilePath( String fromURI, String file )
	{
		// A null file is stored as "", which keeps getFileName and the JSON "file" value non-null.
		track( fromURI ).filePath = file != null ? file : "";
	}

	@Override
	public synchronized void setDownloaded( String fromURI, boolean downloaded )
	{
		track( fromURI ).downloaded = downloaded;
	}

	@Override
	public synchronized void setPositionStatus( String fromURI, int position, CacheState status )
	{
		CacheItem item = track( fromURI );
		// The position is set before the status, so a listener called from changeStatus already
		// sees the new position.
		item.position = position;
		changeStatus( fromURI, item, status );
	}

	@Override
	public synchronized void setListener( CacheListener listener )
	{
		this.listener = listener;
	}

	synchronized String toJson() throws JSONException
	{
		JSONArray array = new JSONArray();
		// The array follows the HashMap's iteration order, which can differ between saves;
		// fromJson does not depend on that order.
		for ( Map.Entry< String, CacheItem > entry : items.entrySet() )
		{
			CacheItem item = entry.getValue();
			array.put( new JSONObject()
					.put( "uri", entry.getKey() )
					.put( "state", item.state.name() )
					.put( "downloaded", item.downloaded )
					.put( "file", item.filePath )
					.put( "position", item.position ) );
		}
		return array.toString();
	}

	/**
	 * Throws JSONException for text that isn't a stored cache, IllegalArgumentException for an
	 * unknown state.
	 */
	static AudioCacheMap fromJson( String json ) throws JSONException
	{
		AudioCacheMap map = new AudioCacheMap();
		JSONArray array = new JSONArray( json );
		for ( int i = 0; i < array.length(); i++ )
		{
			JSONObject object = array.getJSONObject( i );
			// A uri that appears twice in the text reuses the earlier entry, so the last object
			// for it wins.
			CacheItem item = map.track( object.getString( "uri" ) );
			// valueOf throws IllegalArgumentException on an unknown name, which AudioCacheLoader
			// catches along with JSONException.
			item.state = CacheState.valueOf( object.getString( "state" ) );
			item.downloaded = object.getBoolean( "downloaded" );
			item.filePath = object.getString( "file" );
			item.position = object.getInt( "position" );
		}
		return map;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public synchronized void writeToParcel( Parcel dest, int flags )
	{
		// The count comes first so createFromParcel knows how many five-field records follow.
		dest.writeInt( items.size() );
		for ( Iterator< Map.Entry< String, CacheItem > > it = items.entrySet().iterator(); it.hasNext(); )
		{
			Map.Entry< String, CacheItem > entry = it.next();
			CacheItem item = entry.getValue();
			dest.writeString( entry.getKey() );
			dest.writeString( item.state.name() );
			dest.writeInt( item.downloaded ? 1 : 0 );
			dest.writeString( item.filePath );
			dest.writeInt( item.position );
		}
	}

	public static final Parcelable.Creator< AudioCacheMap > CREATOR = new Parcelable.Creator< AudioCacheMap >()
	{
		@Override
		public AudioCacheMap createFromParcel( Parcel source )
		{
			AudioCacheMap map = new AudioCacheMap();
			int count = source.readInt();
			for ( int i = 0; i < count; i++ )
			{
				// Reads uri, state, downloaded, file and position in exactly the order
				// writeToParcel wrote them.
				CacheItem item = map.track( source.readString() );
				item.state = CacheState.valueOf( source.readString() );
				item.downloaded = source.readInt() != 0;
				item.filePath = source.readString();
				item.position = source.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray( int size )
		{
			return new AudioCacheMap[size];
		}
	};
}
