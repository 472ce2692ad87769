package com.dorvitor.english;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Reads the model's history file (as PersistHistoryTask writes it) on the model's executor. The
 * records read come first and the ones chosen meanwhile follow, once each; the model is then trimmed
 * and re-sorted on its handler (PlaybackRefresher). A missing file is an empty history.
 */
final class LoadHistoryTask implements Runnable
{
	final IntentChooserModel host;

	/**
	 * The byte is unused; IntentChooserModel passes it.
	 */
	LoadHistoryTask( IntentChooserModel host, byte unused )
	{
		this.host = host;
	}

	@Override
	public final void run()
	{
		FileInputStream in;
		try
		{
			in = host.context.openFileInput( host.historyFileName );
		}
		catch ( FileNotFoundException e )
		{
			return;
		}
		try
		{
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput( in, "UTF-8" );
			int type = parser.next();
			while ( type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT )
			{
				type = parser.next();
			}
			if ( !"historical-records".equals( parser.getName() ) )
			{
				throw new XmlPullParserException( "Not a share history: " + host.historyFileName );
			}
			List records = new ArrayList();
			while ( ( type = parser.next() ) != XmlPullParser.END_DOCUMENT )
			{
				if ( type == XmlPullParser.START_TAG && "historical-record".equals( parser.getName() ) )
				{
					records.add( new ActivityTimeWeight( parser.getAttributeValue( null, "activity" ),
							Long.parseLong( parser.getAttributeValue( null, "time" ) ),
							Float.parseFloat( parser.getAttributeValue( null, "weight" ) ) ) );
				}
			}
			synchronized ( host.lock )
			{
				LinkedHashSet merged = new LinkedHashSet( records );
				merged.addAll( host.historyRecords );
				if ( merged.size() != host.historyRecords.size() )
				{
					host.historyRecords.clear();
					host.historyRecords.addAll( merged );
					host.historyChanged = true;
					host.handler.post( new PlaybackRefresher( this ) );
				}
			}
		}
		catch ( XmlPullParserException e )
		{
			e.printStackTrace();
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				in.close();
			}
			catch ( IOException e )
			{
			}
		}
	}
}
