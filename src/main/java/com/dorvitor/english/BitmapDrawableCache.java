package com.dorvitor.english;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.LruCache;

import java.lang.ref.WeakReference;

/**
 * Implementation of DrawableCache interface utilizing a simple LruCache.
 */
public final class BitmapDrawableCache implements DrawableCache {
	
	/** The cache. */
	private final LruCache cache;
	
	/** The context reference. */
	private WeakReference contextRef = null;

	/**
	 * Creates a new instance of the BitmapDrawableCache class.
	 *
	 * @param context the context
	 */
	public BitmapDrawableCache( final Context context ) {
		super();
		// Picasso's LruCache sized from the given context; bitmaps are evicted least recently used
		// first, so a stored id can later miss.
		cache = new LruCache( context );
		// Held weakly so the cache does not keep the context alive; once it is collected,
		// getDrawable returns null.
		contextRef = new WeakReference( context );
	}

	/*
	 * (non-Javadoc)
	 * @see com.dorvitor.english.DrawableCache#getDrawable(int)
	 */
	@Override
	public final Drawable getDrawable( final int id ) {
		// Keys are the decimal string of the id, so get, set and has must all build them with
		// Integer.toString.
		final Bitmap bitmap = cache.get( Integer.toString( id ) );
		final Context context = ( contextRef != null ) ? ( ( Context ) contextRef.get() ) : null;
		final Resources resources = ( context != null ) ? context.getResources() : null;
		// A new BitmapDrawable is built on every call around the cached bitmap; null when the id
		// is absent or the context is gone.
		return ( ( bitmap != null ) && ( resources != null ) ) ? new BitmapDrawable( resources, bitmap ) : null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dorvitor.english.DrawableCache#setDrawable(int, android.graphics.drawable.Drawable)
	 */
	@Override
	public final void setDrawable( final int id, final Drawable drawable ) {
		final Bitmap bitmap;
		if ( drawable instanceof BitmapDrawable ) {
			bitmap = ( ( BitmapDrawable ) drawable ).getBitmap();
		} else {
			// Render any other drawable into a bitmap of at least 1x1 pixels
			final int width =
					( drawable.getIntrinsicWidth() > 0 ) ? drawable.getIntrinsicWidth() : 1;
			final int height =
					( drawable.getIntrinsicHeight() > 0 ) ? drawable.getIntrinsicHeight() : 1;
			bitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
			final Canvas cn = new Canvas( bitmap );
			// Bounds must match the canvas before drawing; a drawable with empty bounds draws
			// nothing.
			drawable.setBounds( 0, 0, cn.getWidth(), cn.getHeight() );
			drawable.draw( cn );
		}
		if ( bitmap != null ) {
			cache.set( Integer.toString( id ), bitmap );
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.dorvitor.english.DrawableCache#hasDrawable(int)
	 */
	@Override
	public final boolean hasDrawable( final int id ) {
		return ( cache.get( Integer.toString( id ) ) != null );
	}

}
