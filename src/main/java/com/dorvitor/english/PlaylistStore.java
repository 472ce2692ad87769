package com.dorvitor.english;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves a playlist as JSON in a file of the app's private files and loads it back, with the time
 * it was saved in {@link #timestamp}, so that a PlaylistManager can judge its age. A manager sets
 * {@link #state} to {@link TaskState#CANCELLED} from another thread to drop a load.
 */
public class PlaylistStore
{
	volatile TaskState state = TaskState.PENDING;
	/** When the loaded or saved playlist was saved, in milliseconds since the epoch. */
	long timestamp;
	private Playlist playlist;

	/**
	 * For loading.
	 */
	public PlaylistStore()
	{
	}

	/**
	 * For saving this playlist.
	 */
	public PlaylistStore( Playlist playlist )
	{
		this.playlist = playlist;
	}

	/**
	 * Reads the file. Afterwards the store is failed when the file is no playlist, or cancelled
	 * when {@link #state} was set so meanwhile.
	 *
	 * @throws java.io.FileNotFoundException when there is no such file
	 */
	public void load( Context context, String filename ) throws IOException
	{
		state = TaskState.RUNNING;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try
		{
			FileInputStream in = context.openFileInput( filename );
			try
			{
				byte[] buffer = new byte[8192];
				int count;
				while ( state != TaskState.CANCELLED && ( count = in.read( buffer ) ) != -1 )
				{
					bytes.write( buffer, 0, count );
				}
			}
			finally
			{
				in.close();
			}
		}
		catch ( FileNotFoundException e )
		{
			// nothing saved yet: no failure of the store
			finish( TaskState.FINISHED );
			throw e;
		}
		catch ( IOException e )
		{
			finish( TaskState.FAILED );
			throw e;
		}
		if ( state == TaskState.CANCELLED )
		{
			return;
		}
		try
		{
			JSONObject json = new JSONObject( bytes.toString( "UTF-8" ) );
			playlist = fromJson( json );
			timestamp = json.getLong( "timestamp" );
			finish( TaskState.FINISHED );
		}
		catch ( JSONException | IllegalArgumentException e )
		{
			// not JSON, or a name that is no TrackType, RepeatMode or PlayOrder constant
			e.printStackTrace();
			playlist = null;
			finish( TaskState.FAILED );
		}
	}

	/**
	 * Writes the playlist given to the constructor, stamped with the time now.
	 */
	public void save( Context context, String filename ) throws IOException
	{
		state = TaskState.RUNNING;
		timestamp = System.currentTimeMillis();
		FileOutputStream out = null;
		try
		{
			JSONObject json = toJson( playlist );
			json.put( "timestamp", timestamp );
			out = context.openFileOutput( filename, Context.MODE_PRIVATE );
			out.write( json.toString().getBytes( "UTF-8" ) );
			finish( TaskState.FINISHED );
		}
		catch ( JSONException e )
		{
			throw new IllegalStateException( e );
		}
		catch ( IOException e )
		{
			finish( TaskState.FAILED );
			throw e;
		}
		finally
		{
			if ( out != null )
			{
				out.close();
			}
		}
	}

	/**
	 * The loaded playlist, or null when none was loaded.
	 */
	public Playlist getPlaylist( Context context )
	{
		return playlist;
	}

	private static JSONObject toJson( Playlist playlist ) throws JSONException
	{
		JSONObject json = new JSONObject();
		json.put( "id", playlist.getId() );
		json.put( "name", playlist.getName() );
		json.put( "description", playlist.getDescription() );
		json.put( "folder", playlist.getFolder() );
		json.put( "owner", playlist.getOwner() );
		json.put( "repeatMode", playlist.getRepeatMode().name() );
		json.put( "playOrder", playlist.getPlayOrder().name() );
		JSONArray tracks = new JSONArray();
		for ( int i = 0; i < playlist.size(); i++ )
		{
			AudioItem item = playlist.getItem( i );
			JSONObject track = new JSONObject();
			track.put( "uri", item.getUri() );
			track.put( "title", item.getTitle() );
			track.put( "comment", item.getComment() );
			track.put( "type", item.getType().name() );
			track.put( "album", item.getAlbum() );
			track.put( "artist", item.getArtist() );
			track.put( "year", item.getYear() );
			tracks.put( track );
		}
		json.put( "tracks", tracks );
		return json;
	}

	private static Playlist fromJson( JSONObject json ) throws JSONException
	{
		JSONArray tracks = json.getJSONArray( "tracks" );
		List<AudioItem> items = new ArrayList<AudioItem>();
		for ( int i = 0; i < tracks.length(); i++ )
		{
			JSONObject track = tracks.getJSONObject( i );
			items.add( new AudioItem( track.getString( "uri" ), track.getString( "title" ),
					track.getString( "comment" ), TrackType.valueOf( track.getString( "type" ) ),
					track.getString( "album" ), track.getString( "artist" ), track.getString( "year" ) ) );
		}
		Playlist playlist = new Playlist( json.getString( "id" ), json.getString( "name" ),
				json.getString( "description" ), json.getString( "folder" ), json.getString( "owner" ),
				items );
		playlist.setRepeatMode( RepeatMode.valueOf( json.getString( "repeatMode" ) ) );
		playlist.setPlayOrder( PlayOrder.valueOf( json.getString( "playOrder" ) ) );
		return playlist;
	}

	/** A cancel set meanwhile stays. */
	private void finish( TaskState end )
	{
		if ( state == TaskState.RUNNING )
		{
			state = end;
		}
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

	public boolean isFailed()
	{
		return state == TaskState.FAILED;
	}
}
