package com.dorvitor.english;

import android.view.ViewTreeObserver;

final class ChooserLayoutListener implements
		ViewTreeObserver.OnGlobalLayoutListener {

	final ActivityChooserView chooserView;

	ChooserLayoutListener(ActivityChooserView view) {
		chooserView = view;
	}

	@Override
	public final void onGlobalLayout() {
		// Nothing happens unless c() is true. Visibility decides whether f() is dismissed or
		// shown, and a is told only in the shown case when set.
		if (chooserView.c()) {
			if (!chooserView.isShown()) {
				chooserView.f().dismiss();
			} else {
				chooserView.f().show();
				if (chooserView.a != null) {
					chooserView.a.subUiVisibilityChanged(true);
				}
			}
		}
	}
}
