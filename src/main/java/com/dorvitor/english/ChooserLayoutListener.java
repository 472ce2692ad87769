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
		// Nothing happens unless the popup is showing. Visibility decides whether it is dismissed
		// or shown, and provider is told only in the shown case when set.
		if (chooserView.isShowingPopup()) {
			if (!chooserView.isShown()) {
				chooserView.getListPopupWindow().dismiss();
			} else {
				chooserView.getListPopupWindow().show();
				if (chooserView.provider != null) {
					chooserView.provider.subUiVisibilityChanged(true);
				}
			}
		}
	}
}
