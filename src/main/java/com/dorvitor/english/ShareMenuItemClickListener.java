package com.dorvitor.english;

import android.content.Intent;

import com.actionbarsherlock.view.MenuItem;

/**
 * Starts the share target picked from ShareActionProvider's sub-menu; the item id is the target's
 * index in the model.
 */
final class ShareMenuItemClickListener implements MenuItem.OnMenuItemClickListener
{
	final ShareActionProvider provider;

	ShareMenuItemClickListener( ShareActionProvider provider )
	{
		this.provider = provider;
	}

	@Override
	public final boolean onMenuItemClick( MenuItem item )
	{
		Intent intent = IntentChooserModel.getInstance( provider.context, provider.historyFileName )
				.chooseActivity( item.getItemId() );
		if ( intent != null )
		{
			intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET );
			provider.context.startActivity( intent );
		}
		return true;
	}
}
