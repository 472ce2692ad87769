/*
 * Reads tag metadata for one media path or URL on a background thread with MediaMetadataRetriever
 * and builds a TrackMetadata from it. On the UI thread, the result goes to the listener passed in
 * the constructor unless the task was cancelled. Any failure ends with empty metadata, so the
 * listener always receives an object rather than an exception.
 */
package com.dorvitor.english;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;

import java.util.HashMap;

public final class MetadataLoadTask extends AsyncTask< String, Integer, TrackMetadata > implements TrackInfoTask
{
	private MetadataLoadListener callback;
	
	public MetadataLoadTask( MetadataLoadListener callback )
	{
		this.callback = callback;
	}
	
	private static TrackMetadata loadMetadata( String... metadataSource )
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		
		// Only the first argument is read; a null or empty path skips the retriever and yields
		// TrackMetadata.empty().
		if ( metadataSource[0] != null && metadataSource[0].length() > 0 )
		{
			try
			{
				// API 14 and later use the overload that also takes request headers, here an empty
				// map.
				if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH )
				{
					retriever.setDataSource( metadataSource[0], new HashMap< String, String >() );
				}
				else
				{
					retriever.setDataSource( metadataSource[0] );
				}
				
				return new TrackMetadataBuilder()
					.withTitle( retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_TITLE ) )
					.withArtist( retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_ARTIST ) != null
								 ? retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_ARTIST ) :
									retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST ) )
					.withAlbum( retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_ALBUM ) )
					.withYear( retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_YEAR ) )
					.withDuration( retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_DURATION ) )
					.withGenre( retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_GENRE ) )
					.build();
			}
			catch ( IllegalArgumentException e )
			{
				// Failures are printed and control falls through to the empty result below.
				e.printStackTrace();
			}
			catch (RuntimeException e)
			{
				e.printStackTrace();
			}
			finally
			{
				// The retriever is released on success and failure alike, after the metadata
				// values have already been copied into the builder.
				try { retriever.release(); } catch ( java.io.IOException e ) { e.printStackTrace(); }
			}
		}
		
		return TrackMetadata.empty();
	}

	@Override
	protected TrackMetadata doInBackground( String... metadataSource )
	{
		return loadMetadata( metadataSource );
	}
	
	@Override
	protected void onCancelled()
	{
		callback = null;
	}
	
	@Override
	protected void onPostExecute( TrackMetadata metadata )
	{
		// The metadata is delivered only if the task was not cancelled and a listener remains.
		if ( ! isCancelled() && callback != null )
		{
			callback.onMetadataLoaded( metadata );
		}
	}
}
