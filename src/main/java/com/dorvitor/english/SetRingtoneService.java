package com.dorvitor.english;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Makes a track the phone's default ringtone, notification or alarm sound (extra RINGTONE_TYPE, a
 * RingtoneManager type): the track (extra AUDIO_ITEM; an asset is found in the extra AUDIO_FOLDER)
 * is copied to the external storage folder for that type (Ringtones, Notifications, Alarms), added
 * to the media store and set as the default for the type. From Android 10 on, the copy is written
 * through the media store; before, it is written as a file and then entered in the media store. The outcome goes out as the RINGTONE_SET or ERROR broadcast (ERROR carries
 * ERROR_MESSAGE). The screens refuse live streams and missing external storage before starting it.
 */
public class SetRingtoneService extends IntentService
{
	public static final String AUDIO_ITEM = "com.dorvitor.english.SetRingtoneService.AUDIO_ITEM";
	public static final String AUDIO_FOLDER = "com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = "com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE";

	public static final String RINGTONE_SET = "com.dorvitor.english.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "com.dorvitor.english.SetRingtoneService.ERROR";

	public SetRingtoneService()
	{
		super( "SetRingtoneService" );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		AudioItem item = intent.getParcelableExtra( AUDIO_ITEM );
		String folder = intent.getStringExtra( AUDIO_FOLDER );
		int type = intent.getIntExtra( RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE );
		try
		{
			Uri uri = copyToMediaStore( item, folder, type );
			RingtoneManager.setActualDefaultRingtoneUri( this, type, uri );
			sendBroadcast( new Intent( RINGTONE_SET ) );
		}
		catch ( IOException e )
		{
			broadcastError( e );
		}
		catch ( RuntimeException e )
		{
			// A missing item or permission (SecurityException) ends here too.
			broadcastError( e );
		}
	}

	private void broadcastError( Exception e )
	{
		e.printStackTrace();
		Intent error = new Intent( ERROR );
		error.putExtra( "com.dorvitor.english.extra.ERROR_MESSAGE", e.toString() );
		sendBroadcast( error );
	}

	/**
	 * The external storage folder for the type.
	 */
	private static String storageFolder( int type )
	{
		switch ( type )
		{
		case RingtoneManager.TYPE_NOTIFICATION:
			return Environment.DIRECTORY_NOTIFICATIONS;
		case RingtoneManager.TYPE_ALARM:
			return Environment.DIRECTORY_ALARMS;
		default:
			return Environment.DIRECTORY_RINGTONES;
		}
	}

	/**
	 * Copies the track and returns its media store entry. An asset is read from the playlist folder
	 * ("audio" and "a.mp3" give "audio/a.mp3"), a file from its path and a remote file over HTTP. The
	 * copy keeps the track's file name and takes its title.
	 */
	private Uri copyToMediaStore( AudioItem item, String folder, int type ) throws IOException
	{
		String uri = item.getUri();
		String name = item.getType() == TrackType.URL ? URLUtil.guessFileName( uri, null, null )
				: new File( uri ).getName();
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				MimeTypeMap.getFileExtensionFromUrl( Uri.encode( name ) ) );

		ContentValues values = new ContentValues();
		values.put( MediaStore.MediaColumns.TITLE, item.getTitle() );
		values.put( MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg" );
		values.put( MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE );
		values.put( MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION );
		values.put( MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM );
		values.put( MediaStore.Audio.AudioColumns.IS_MUSIC, false );

		HttpURLConnection connection = null;
		InputStream in;
		switch ( item.getType() )
		{
		case ASSET:
			in = getAssets().open( folder != null && folder.length() > 0 ? folder + "/" + uri : uri );
			break;
		case FILE:
			in = new FileInputStream( uri );
			break;
		case URL:
			connection = HttpDownloadHelper.openConnection( uri, "audio/*", null, 30000, 60000 );
			if ( connection.getResponseCode() != HttpURLConnection.HTTP_OK )
			{
				IOException e = new IOException( "HTTP " + connection.getResponseCode() + " for " + uri );
				connection.disconnect();
				throw e;
			}
			in = connection.getInputStream();
			break;
		default:
			throw new IOException( "Not an audio file: " + uri );
		}
		try
		{
			ContentResolver resolver = getContentResolver();
			Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			Uri entry;
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
			{
				values.put( MediaStore.MediaColumns.DISPLAY_NAME, name );
				values.put( MediaStore.MediaColumns.RELATIVE_PATH, storageFolder( type ) + "/" );
				entry = resolver.insert( table, values );
				if ( entry != null )
				{
					copy( in, resolver.openOutputStream( entry ) );
				}
			}
			else
			{
				File dir = Environment.getExternalStoragePublicDirectory( storageFolder( type ) );
				dir.mkdirs();
				String path = new File( dir, name ).getAbsolutePath();
				copy( in, new FileOutputStream( path ) );
				values.put( MediaStore.MediaColumns.DATA, path );
				// An earlier entry for the same file is replaced.
				resolver.delete( table, MediaStore.MediaColumns.DATA + "=?", new String[] { path } );
				entry = resolver.insert( table, values );
			}
			if ( entry == null )
			{
				throw new IOException( "The media store did not take " + name );
			}
			return entry;
		}
		finally
		{
			in.close();
			if ( connection != null )
			{
				connection.disconnect();
			}
		}
	}

	/**
	 * Copies in to out and closes out.
	 */
	private static void copy( InputStream in, OutputStream out ) throws IOException
	{
		try
		{
			byte[] buffer = new byte[8192];
			int count;
			while ( ( count = in.read( buffer ) ) != -1 )
			{
				out.write( buffer, 0, count );
			}
		}
		finally
		{
			out.close();
		}
	}
}
