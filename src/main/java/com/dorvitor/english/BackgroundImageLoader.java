package com.dorvitor.english;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Sets a screen's background image. A drawable already in the cache is set at once; otherwise it
 * is decoded off the main thread, cached, and set if the view still waits for it.
 */
final class BackgroundImageLoader {

    private static DrawableCache cache;

    private BackgroundImageLoader() {
    }

    static void load(ImageView view, Resources resources, int drawableId) {
        if (cache == null) {
            cache = new BitmapDrawableCache(view.getContext().getApplicationContext());
        }
        Drawable cached = cache.getDrawable(drawableId);
        if (cached != null) {
            view.setTag(null);
            view.setImageDrawable(cached);
            return;
        }
        // The tag marks the image this view waits for; a later load for the view replaces it.
        view.setTag(Integer.valueOf(drawableId));
        new BackgroundImageTask(cache, resources, drawableId,
                new ImageViewDrawableCallback(view, drawableId)).execute();
    }
}
