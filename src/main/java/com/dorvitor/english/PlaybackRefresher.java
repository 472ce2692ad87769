/*
 * Trims the host's history while holding host.lock, then calls updateAndNotify after the lock is
 * released.
 */
package com.dorvitor.english;

final class PlaybackRefresher implements Runnable {
	final LoadHistoryTask owner;

	PlaybackRefresher(LoadHistoryTask owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		synchronized (owner.host.lock) { owner.host.trimHistory(); }
		owner.host.updateAndNotify();
	}
}
