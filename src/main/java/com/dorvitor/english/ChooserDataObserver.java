/*
 * Keeps an ActivityChooserView in step with its data by calling its static updateAppearance each
 * time the observed data set reports a change.
 */
package com.dorvitor.english;

import android.database.DataSetObserver;

final class ChooserDataObserver extends DataSetObserver {
	/**
	 * The view whose appearance is refreshed; it is set once in the constructor and never
	 * replaced.
	 */
	final ActivityChooserView chooserView;

	ChooserDataObserver(ActivityChooserView view) {
		super();
		chooserView = view;
	}

	@Override
	public final void onChanged() {
		// The base handler runs before updateAppearance.
		super.onChanged();
		ActivityChooserView.updateAppearance(chooserView);
	}
}
