package com.dorvitor.english;

/**
 * The state of a {@link PlaylistStore} load or save, or of a {@link PlaylistBuilder} build. A
 * manager sets {@link #CANCELLED} from another thread to stop one that is pending or running.
 */
public enum TaskState
{
	PENDING,
	RUNNING,
	FINISHED,
	FAILED,
	CANCELLED
}
