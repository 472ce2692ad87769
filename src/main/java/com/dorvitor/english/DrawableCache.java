/*
 * Declares a contract for caching Drawable objects keyed by integer resource id.
 */
package com.dorvitor.english;

import android.graphics.drawable.Drawable;

public abstract interface DrawableCache {
	public abstract Drawable getDrawable(int resourceId);
	public abstract void setDrawable(int resourceId, Drawable drawable);
	public abstract boolean hasDrawable(int resourceId);
}
