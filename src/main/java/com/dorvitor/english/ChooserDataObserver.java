package com.dorvitor.english;

import android.database.DataSetObserver;

/**
 * Passes data-set changes on to the chooser view.
 */
final class ChooserDataObserver extends DataSetObserver {
	final ActivityChooserView chooserView;

	ChooserDataObserver(ActivityChooserView paramActivityChooserView) {
		super();
		chooserView = paramActivityChooserView;
	}

	@Override
	public final void onChanged() {
		// The base handler runs before access$2800.
		super.onChanged();
		ActivityChooserView.access$2800(chooserView);
	}
}
