package com.dorvitor.english;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.TypedValue;
import android.view.View;

import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.SubMenu;

/**
 * The share item's action provider (the menu names it as its actionProviderClass). In the action
 * bar it shows an ActivityChooserView; in the overflow menu its sub-menu lists the targets. Both
 * read the IntentChooserModel kept under the history file name, which orders the targets by past
 * choices. The screens call setShareHistoryFileName, then setShareIntent with the share intent.
 */
public class ShareActionProvider extends ActionProvider
{
	/** Targets listed in the sub-menu before "see all". */
	private static final int MAX_SHOWN_ACTIVITY_COUNT = 4;

	public static final String DEFAULT_SHARE_HISTORY_FILE_NAME = "share_history.xml";

	final Context context;
	String historyFileName = DEFAULT_SHARE_HISTORY_FILE_NAME;
	private final ShareMenuItemClickListener menuItemClickListener = new ShareMenuItemClickListener( this );

	public ShareActionProvider( Context context )
	{
		super( context );
		this.context = context;
	}

	@Override
	public View onCreateActionView()
	{
		ActivityChooserView view = new ActivityChooserView( context );
		view.setActivityChooserModel( IntentChooserModel.getInstance( context, historyFileName ) );
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute( R.attr.actionModeShareDrawable, value, true );
		view.setExpandActivityOverflowButtonDrawable( context.getResources().getDrawable( value.resourceId ) );
		view.setProvider( this );
		view.setExpandActivityOverflowButtonContentDescription( R.string.abs__shareactionprovider_share_with );
		return view;
	}

	@Override
	public boolean hasSubMenu()
	{
		return true;
	}

	/**
	 * The first targets, then a "see all" sub-menu with every target when there are more.
	 */
	@Override
	public void onPrepareSubMenu( SubMenu subMenu )
	{
		subMenu.clear();
		IntentChooserModel model = IntentChooserModel.getInstance( context, historyFileName );
		int count = model.getActivityCount();
		int shown = Math.min( count, MAX_SHOWN_ACTIVITY_COUNT );
		addTargets( subMenu, model, shown );
		if ( shown < count )
		{
			addTargets( subMenu.addSubMenu( Menu.NONE, shown, shown,
					context.getString( R.string.abs__activity_chooser_view_see_all ) ), model, count );
		}
	}

	private void addTargets( SubMenu menu, IntentChooserModel model, int count )
	{
		PackageManager pm = context.getPackageManager();
		for ( int i = 0; i < count; i++ )
		{
			ResolveInfo activity = model.getResolveInfo( i );
			menu.add( Menu.NONE, i, i, activity.loadLabel( pm ) ).setIcon( activity.loadIcon( pm ) )
					.setOnMenuItemClickListener( menuItemClickListener );
		}
	}

	/**
	 * Sets the history file ("share_history.xml") the targets' order is kept in. Call it before
	 * setShareIntent.
	 */
	public void setShareHistoryFileName( String shareHistoryFileName )
	{
		historyFileName = shareHistoryFileName;
	}

	/**
	 * Sets the intent to share, e.g. ACTION_SEND with text/plain; the targets are the activities
	 * that take it.
	 */
	public void setShareIntent( Intent shareIntent )
	{
		IntentChooserModel.getInstance( context, historyFileName ).setIntent( shareIntent );
	}
}
