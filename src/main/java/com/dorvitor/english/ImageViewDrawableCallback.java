/*
 * Delivers a loaded Drawable to an ImageView only if the view still exists and still carries the
 * Integer tag given at construction. The tag is cleared on delivery, so a later callback with the
 * same value is ignored. Holding the view through a SoftReference lets the system reclaim it while
 * loading.
 */
package com.dorvitor.english;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.lang.ref.SoftReference;

public final class ImageViewDrawableCallback implements DrawableCallback
{
    private final SoftReference viewRef;
    private final int tagValue;
    
    public ImageViewDrawableCallback(final ImageView imageView, final int tagValue) {
        this.viewRef = new SoftReference<>(imageView);
        this.tagValue = tagValue;
    }
    
    @Override
    public final void setDrawable(final Drawable imageDrawable) {
        final ImageView imageView = (ImageView)this.viewRef.get();
        if (imageView != null) {
            final Object tag = imageView.getTag();
            // A view retagged with 7 for another row ignores a callback made with 5, so a late
            // load cannot show the wrong image.
            if (tag != null && tag instanceof Integer && ((Integer)tag).intValue() == this.tagValue) {
                imageView.setTag(null);
                imageView.setImageDrawable(imageDrawable);
            }
        }
    }
}
