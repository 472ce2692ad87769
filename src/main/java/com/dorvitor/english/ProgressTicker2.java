package com.dorvitor.english;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every {@link #INTERVAL_MS} ms, from {@link #start()} until
 * {@link #stop()}. Screens use it to blink the elapsed time while playback is paused.
 */
public final class ProgressTicker2 implements Runnable
{
	static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler( Looper.getMainLooper() );
	private final Runnable task;

	public ProgressTicker2( Runnable task )
	{
		this.task = task;
	}

	/**
	 * Starts ticking, the first run one interval from now. Starting again restarts the interval.
	 */
	public void start()
	{
		handler.removeCallbacks( this );
		handler.postDelayed( this, INTERVAL_MS );
	}

	public void stop()
	{
		handler.removeCallbacks( this );
	}

	/**
	 * Runs the task and posts the next tick.
	 */
	@Override
	public void run()
	{
		task.run();
		handler.postDelayed( this, INTERVAL_MS );
	}
}
