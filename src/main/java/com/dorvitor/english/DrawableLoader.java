/*
 * Drains the loader's queue of slot holders and supplies each slot with an icon drawable. A
 * drawable already held by the host goes to an ArtworkLoadTask posted on the loader's handler.
 * Otherwise the icon is read from the typed array at the holder's index, stored in the host, and
 * posted through a DrawableSetter.
 */
package com.dorvitor.english;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

final class DrawableLoader implements Runnable
{
	final ActivityIconLoader loader;
	
	private DrawableLoader(ActivityIconLoader loader)
	{
		this.loader = loader;
	}
	
	/**
	 * The byte argument is ignored; this constructor only gives other classes access to the
	 * private one.
	 */
	DrawableLoader(ActivityIconLoader loader, byte unused)
	{
		this(loader);
	}
	
	@Override
	public final void run()
	{
		synchronized(this)
		{
			while(loader.items.size() > 0)
			{
				SlotHolder holder = (SlotHolder)loader.items.remove(0);
				
				if(holder == null) continue;
				
				// check cache first
				if(loader.host.hasDrawable(holder.index))
				{
					Drawable cachedImage = loader.host.getDrawable(holder.index);
					if(cachedImage != null)
					{
						loader.handler.post(new ArtworkLoadTask(this, holder));
						
						continue;
					}
				}
				
				Context context = loader.contextRef != null ? (Context)loader.contextRef.get() : null;
				TypedArray icons = loader.iconsRef != null ? (TypedArray)loader.iconsRef.get() : null;
				
				// An icon array that has been cleared is rebuilt from the context's resources and
				// read again. Without a context, the holder is dropped.
				if(icons == null
						&& context != null)
				{
					loader.reloadIcons(context.getResources());
					
					icons = loader.iconsRef != null ? (TypedArray)loader.iconsRef.get() : null;
				}
				
				// The index must be non-negative, below the fixed bound and below icons.length();
				// otherwise, or on NotFoundException, the holder gets no callback.
				if(context != null
						&& icons != null
						&& holder != null
						&& holder.index >= 0
						&& (holder.index < 16777215)
						&& holder.index < icons.length())
				{
					try
					{
						Drawable d = icons.getDrawable(holder.index);
						if(d != null)
						{
							loader.host.setDrawable(holder.index, d);
							loader.handler.post(new DrawableSetter(this, holder, d));
						}
					}
					catch(Resources.NotFoundException ex)
					{
						
					}
				}
			}
		}
	}
}
