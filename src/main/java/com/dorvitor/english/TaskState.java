package com.dorvitor.english;

/**
 * The state of a {@link PlaylistStore} load or save. A manager sets {@link #CANCELLED} from
 * another thread to stop a store that is pending or running.
 */
public enum TaskState
{
	PENDING,
	RUNNING,
	FINISHED,
	FAILED,
	CANCELLED
}
