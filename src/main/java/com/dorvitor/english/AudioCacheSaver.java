package com.dorvitor.english;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Stores the cache given in AUDIO_CACHE as the app's private file FILENAME, then broadcasts SAVED,
 * or ERROR when it can't be written; both carry FILENAME for AudioCacheService's saver receiver.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super( "AudioCacheSaver" );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		String filename = intent.getStringExtra( "com.dorvitor.english.extra.FILENAME" );
		AudioCacheMap cache = intent.getParcelableExtra( "com.dorvitor.english.extra.AUDIO_CACHE" );
		String action = "com.dorvitor.english.AudioCacheSaver.broadcast.SAVED";
		try
		{
			Writer writer = new OutputStreamWriter( openFileOutput( filename, MODE_PRIVATE ), "UTF-8" );
			try
			{
				writer.write( cache.toJson() );
			}
			finally
			{
				writer.close();
			}
		}
		catch ( IOException | JSONException e )
		{
			e.printStackTrace();
			action = "com.dorvitor.english.AudioCacheSaver.broadcast.ERROR";
		}
		Intent result = new Intent( action );
		result.addCategory( Intent.CATEGORY_DEFAULT );
		result.putExtra( "com.dorvitor.english.extra.FILENAME", filename );
		sendBroadcast( result );
	}
}
