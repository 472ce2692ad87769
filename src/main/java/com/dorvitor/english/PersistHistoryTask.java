/*
 * Copies the host's history list while holding host.lock, then serializes that copy to the history
 * file outside the lock. Threads that add records wait only for the copy, not for the file write.
 */
package com.dorvitor.english;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a copy of the model's history to its history file on the model's executor:
 * &lt;historical-records&gt; with one &lt;historical-record activity="pkg/cls" time="ms" weight="w"/&gt;
 * per choice, oldest first.
 */
final class PersistHistoryTask implements Runnable
{
	final IntentChooserModel host;

	/**
	 * The byte is unused; IntentChooserModel passes it.
	 */
	PersistHistoryTask( IntentChooserModel host, byte unused )
	{
		this.host = host;
	}

	@Override
	public final void run()
	{
		List records;
		synchronized ( host.lock )
		{
			// The copy means the loop below cannot see the list change while the file is being
			// written.
			records = new ArrayList( host.historyRecords );
		}
		FileOutputStream out = null;
		try
		{
			// MODE_PRIVATE truncates any existing file, so each run rewrites the whole history
			// instead of appending to it.
			out = host.context.openFileOutput( host.historyFileName, Context.MODE_PRIVATE );
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput( out, "UTF-8" );
			serializer.startDocument( "UTF-8", Boolean.TRUE );
			serializer.startTag( null, "historical-records" );
			for ( int i = 0; i < records.size(); i++ )
			{
				ActivityTimeWeight record = (ActivityTimeWeight) records.get( i );
				serializer.startTag( null, "historical-record" );
				serializer.attribute( null, "activity", record.activity.flattenToString() );
				serializer.attribute( null, "time", String.valueOf( record.time ) );
				serializer.attribute( null, "weight", String.valueOf( record.weight ) );
				serializer.endTag( null, "historical-record" );
			}
			serializer.endTag( null, "historical-records" );
			serializer.endDocument();
		}
		catch ( IOException e )
		{
			// A failed write is only logged: nothing retries, and the host is not told.
			e.printStackTrace();
		}
		finally
		{
			if ( out != null )
			{
				try
				{
					out.close();
				}
				catch ( IOException e )
				{
				}
			}
		}
	}
}
