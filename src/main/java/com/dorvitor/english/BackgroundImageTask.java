package com.dorvitor.english;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

/**
 * Decodes one drawable resource in the background, puts it in the cache and hands it to the
 * callback on the main thread. A resource that can't be decoded gives nothing.
 */
final class BackgroundImageTask extends AsyncTask<Void, Void, Drawable> {

    private final DrawableCache cache;

    private final Resources resources;

    private final int drawableId;

    private final DrawableCallback callback;

    BackgroundImageTask(DrawableCache cache, Resources resources, int drawableId,
            DrawableCallback callback) {
        this.cache = cache;
        this.resources = resources;
        this.drawableId = drawableId;
        this.callback = callback;
    }

    @Override
    protected Drawable doInBackground(Void... params) {
        Bitmap bitmap = BitmapFactory.decodeResource(resources, drawableId);
        if (bitmap == null) {
            return null;
        }
        Drawable drawable = new BitmapDrawable(resources, bitmap);
        cache.setDrawable(drawableId, drawable);
        return drawable;
    }

    @Override
    protected void onPostExecute(Drawable drawable) {
        if (drawable != null) {
            callback.setDrawable(drawable);
        }
    }
}
