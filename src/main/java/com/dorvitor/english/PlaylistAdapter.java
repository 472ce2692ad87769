package com.dorvitor.english;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Shows a screen's playlist, one row per track, from the screen's row layout
 * (R.layout.audio_list_row_audioNNNNN). The layout holds a TextView android:id/text1 for the
 * title, a TextView android:id/text2 for the description, and a view android:id/icon that shows
 * only on the current track's row.
 */
public class PlaylistAdapter extends BaseAdapter
{
	private final LayoutInflater inflater;
	private final int rowLayoutId;
	private Playlist playlist;

	/**
	 * @param playlist may be null for an empty list
	 */
	public PlaylistAdapter( Context context, Playlist playlist, int rowLayoutId )
	{
		this.inflater = LayoutInflater.from( context );
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	/**
	 * Shows another playlist (or the same one changed) and redraws the rows.
	 */
	public void setPlaylist( Playlist playlist )
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public Object getItem( int position )
	{
		return playlist.getItem( position );
	}

	@Override
	public long getItemId( int position )
	{
		return position;
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{
		View row = convertView != null ? convertView : inflater.inflate( rowLayoutId, parent, false );
		AudioItem item = playlist.getItem( position );
		( (TextView) row.findViewById( android.R.id.text1 ) ).setText( item.getTitle() );
		TextView description = (TextView) row.findViewById( android.R.id.text2 );
		description.setText( item.getComment() );
		description.setVisibility( item.getComment().length() > 0 ? View.VISIBLE : View.GONE );
		row.findViewById( android.R.id.icon ).setVisibility(
				playlist.isCurrentIndex( position ) ? View.VISIBLE : View.INVISIBLE );
		return row;
	}
}
