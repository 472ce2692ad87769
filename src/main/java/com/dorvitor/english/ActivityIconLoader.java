package com.dorvitor.english;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Holds the context and the TypedArray only through weak references, so the loader does not keep
 * them alive. The worker thread is created but not started here.
 */
public final class ActivityIconLoader {

	final DrawableCache host;

	final ArrayList items;

	final Handler handler = new Handler();

	final DrawableLoader worker = new DrawableLoader(this, (byte) 0);

	WeakReference contextRef = null;

	WeakReference iconsRef = null;

	private int iconArrayRes = 0;

	Thread thread = new Thread(worker);


	/**
	 * Initializes the icon loader with a reference to its host cache.
	 * 
	 * Only weak references to the context and to the icon array are kept.
	 * 
	 * @param host
	 *            whose icons are being loaded.
	 * @param activity
	 *            whose resources are being loaded.
	 */
	ActivityIconLoader(DrawableCache host, Context activity) {

		this.host = host;

		// Create a list for drawable icons and initialize
		items = new ArrayList();
		iconArrayRes = R.array.activity_000_icons;
		contextRef = new WeakReference(activity);

		// Attempt to load the icons
		Resources res = activity.getResources();
		if (res != null) {
			// A TypedArray from obtainTypedArray must be recycled when done. recycleIcons does
			// this unless the reference has already been cleared.
			iconsRef = new WeakReference(res.obtainTypedArray(R.array.activity_000_icons));
		}
	}


	public final void recycleIcons() {
		if (iconsRef != null) {
			TypedArray icons = (TypedArray) iconsRef.get();
			if (icons != null) {
				icons.recycle();
			}
		}
	}


	/**
	 * The old array is recycled before a new one is obtained from the same resource id.
	 */
	public final void reloadIcons(Resources res) {
		recycleIcons();

		if (res != null) {
			iconsRef = new WeakReference(res.obtainTypedArray(iconArrayRes));
		}
	}
}
