/*
 * Single-method callback through which a Drawable is handed to the implementer.
 */
package com.dorvitor.english;

import android.graphics.drawable.Drawable;

public interface DrawableCallback {
    void setDrawable(Drawable drawable);
}
