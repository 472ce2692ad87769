package com.dorvitor.english;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads the cache stored in the app's private file FILENAME and broadcasts LOADED with it in
 * AUDIO_CACHE. A file that isn't there yet is an empty cache; one that can't be read broadcasts
 * ERROR. Both carry FILENAME for AudioCacheService's loader receiver.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super( "AudioCacheLoader" );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		String filename = intent.getStringExtra( "com.dorvitor.english.extra.FILENAME" );
		Intent result = new Intent( "com.dorvitor.english.AudioCacheLoader.broadcast.LOADED" );
		try
		{
			result.putExtra( "com.dorvitor.english.extra.AUDIO_CACHE", read( filename ) );
		}
		catch ( IOException | JSONException | IllegalArgumentException e )
		{
			e.printStackTrace();
			result.setAction( "com.dorvitor.english.AudioCacheLoader.broadcast.ERROR" );
		}
		result.addCategory( Intent.CATEGORY_DEFAULT );
		result.putExtra( "com.dorvitor.english.extra.FILENAME", filename );
		sendBroadcast( result );
	}

	private AudioCacheMap read( String filename ) throws IOException, JSONException
	{
		Reader reader;
		try
		{
			reader = new InputStreamReader( openFileInput( filename ), "UTF-8" );
		}
		catch ( FileNotFoundException e )
		{
			return new AudioCacheMap();
		}
		try
		{
			StringBuilder text = new StringBuilder();
			char[] buffer = new char[4096];
			int count;
			while ( ( count = reader.read( buffer ) ) != -1 )
			{
				text.append( buffer, 0, count );
			}
			return AudioCacheMap.fromJson( text.toString() );
		}
		finally
		{
			reader.close();
		}
	}
}
