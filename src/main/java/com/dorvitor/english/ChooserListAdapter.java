package com.dorvitor.english;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Lists the model's activities up to maxActivities, with an optional last "see all" footer row.
 */
final class ChooserListAdapter extends BaseAdapter {

	// Views
	static final int VIEW_TYPE_ACTIVITY = 0;

	static final int VIEW_TYPE_FOOTER = 1;

	private static final int VIEW_TYPE_COUNT = 3;

	// ListView options.
	private boolean showFooter;

	/**
	 * <code>true</code> if the first activity has to be highlighted.
	 */
	private boolean highlightDefault;

	/**
	 * <code>true</code> is an default activity is included in the data.
	 */
	private boolean includeDefault = true;

	/**
	 * Max number of activities to display.
	 */
	private int maxActivities = 4;

	/**
	 * The data model backing this adapter.
	 */
	private IntentChooserModel model;
	
	/**
	 * Measures the width of this <code>ListAdapter</code> so parent can size
	 * the popup window.
	 */
	public int measureContentWidth() {
		// The cap is lifted so that every row is measured, then restored before returning. A
		// single view is reused across the loop.
		int backup = maxActivities;
		
		maxActivities = Integer.MAX_VALUE;
		
		int maxWidth = 0;
		View itemView = null;
		// UNSPECIFIED lets each row report its natural width.
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		final int count = getCount();
		
		for (int i = 0; i < count; ++i) {
			itemView = getView(i, itemView, null);
			itemView.measure(widthMeasureSpec, heightMeasureSpec);
			maxWidth = Math.max(maxWidth, itemView.getMeasuredWidth());
		}
		
		maxActivities = backup;
		
		return maxWidth;
	}

	/**
	 * Sets the maximum number of activities to display.
	 * 
	 * @param maxActivities
	 *            The maximum number of activiies.
	 */
	public void setMaxActivities(int maxActivities) {
		// Redraws only when the value actually changes.
		if (this.maxActivities != maxActivities) {
			this.maxActivities = maxActivities;
			notifyDataSetChanged();
		}
	}

	/**
	 * Sets the model that backs this adapter.
	 * 
	 * @param dataModel
	 *            The model.
	 */
	public void setDataModel(IntentChooserModel dataModel) {
		IntentChooserModel oldModel = model;
		// Unregister the observer from the current model before setting the new one.
		if (oldModel != null && chooserView.isShown()) {
			// An IllegalStateException from unregistering is ignored so that the new model is
			// still set.
			try {
				oldModel.unregisterObserver(
					chooserView.modelDataSetObserver);
			}
			catch (IllegalStateException ex) {
			}
		}

		model = dataModel;

		if (dataModel != null && chooserView.isShown()) {
			dataModel.registerObserver(chooserView.modelDataSetObserver);
		}

		notifyDataSetChanged();
	}

	public void setShowFooter(boolean showFooter) {
		if (this.showFooter != showFooter) {
			this.showFooter = showFooter;
			notifyDataSetChanged();
		}
	}

	public void setDefaultFlags(boolean includeDefault, boolean highlightDefault) {
		if (this.includeDefault != includeDefault ||
				this.highlightDefault != highlightDefault) {
			this.includeDefault = includeDefault;
			this.highlightDefault = highlightDefault;
			notifyDataSetChanged();
		}
	}

	/**
	 * Returns the default activity.
	 * 
	 * @see IntentChooserModel#getDefaultActivity()
	 */
	public ResolveInfo getDefaultActivity() {
		return model.getDefaultActivity();
	}

	/**
	 * Returns the activity count.
	 * 
	 * @see IntentChooserModel#getActivityCount()
	 */
	public int getActivityCount() {
		return model.getActivityCount();
	}

	/**
	 * Returns the max number if activities.
	 */
	public int getMaxActivities() {
		return maxActivities;
	}

	/**
	 * Gets the data model backing this adapter.
	 * 
	 * @return The model.
	 */
	public IntentChooserModel getDataModel() {
		return model;
	}

	public boolean isIncludeDefault() {
		return includeDefault;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getCount() {
		int count = 0;
		int activityCount = model.getActivityCount();
		// Hiding the default takes one row off the count. The footer is added after the cap: 6
		// activities with the default hidden and a cap of 4 give min(5, 4) + 1 = 5 rows.
		if (!includeDefault && model.getDefaultActivity() != null) {
			activityCount--;
		}
		count = Math.min(activityCount, maxActivities);
		if (showFooter) {
			count++;
		}
		return count;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getItem(int position) {
		switch (getItemViewType(position)) {
		case VIEW_TYPE_ACTIVITY:
			// With the default hidden, row n reads model entry n + 1.
			if (!includeDefault && model.getDefaultActivity() != null) {
				position++;
			}
			return model.getResolveInfo(position);
		case VIEW_TYPE_FOOTER:
			return null;
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getItemViewType(int position) {
		// The footer is always the last row, and getCount already includes it.
		if (showFooter && position == getCount() - 1) {
			return VIEW_TYPE_FOOTER;
		}
		return VIEW_TYPE_ACTIVITY;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		switch (getItemViewType(position)) {
		case VIEW_TYPE_ACTIVITY:
			// A recycled footer row has id VIEW_TYPE_FOOTER, not abs__list_item, so a fresh row is
			// inflated rather than reusing it.
			if (convertView == null
					|| convertView.getId() != R.id.abs__list_item) {
				convertView = LayoutInflater.from(chooserView.getContext())
						.inflate(R.layout.abs__activity_chooser_view_list_item,
								parent, false);
			}

			PackageManager packageManager = chooserView.context
					.getPackageManager();

			// Set the icon
			ImageView iconView = (ImageView) convertView.findViewById(R.id.abs__icon);
			ResolveInfo activity = (ResolveInfo) getItem(position);
			iconView.setImageDrawable(activity.loadIcon(packageManager));

			// Set the title.
			TextView titleView = (TextView) convertView.findViewById(R.id.abs__title);
			titleView.setText(activity.loadLabel(packageManager));

			if (ActivityChooserView.IS_HONEYCOMB) {
				// Highlight the first item if it is the default one.
				if (includeDefault && position == 0 && highlightDefault) {
					convertView.setActivated(true);
				} else {
					convertView.setActivated(false);
				}
			}
			break;

		case VIEW_TYPE_FOOTER:
			// Footer rows are tagged with id VIEW_TYPE_FOOTER so they are recognised when recycled. The
			// label is set only when the row is inflated.
			if (convertView == null || convertView.getId() != VIEW_TYPE_FOOTER) {
				convertView = LayoutInflater.from(chooserView.getContext())
						.inflate(R.layout.abs__activity_chooser_view_list_item,
								parent, false);
				convertView.setId(VIEW_TYPE_FOOTER);
				TextView footerTitleView = (TextView) convertView.findViewById(R.id.abs__title);
				footerTitleView.setText(chooserView.context
						.getString(R.string.abs__activity_chooser_view_see_all));
			}
			break;

		default:
			throw new IllegalArgumentException();
		}
		return convertView;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	private ChooserListAdapter(ActivityChooserView view) {
		this.chooserView = view;
	}

	/**
	 * The byte argument is ignored.
	 */
	ChooserListAdapter(ActivityChooserView view, byte tag) {
		this(view);
	}

	final ActivityChooserView chooserView;

}
