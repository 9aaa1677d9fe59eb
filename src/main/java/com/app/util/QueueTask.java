package com.app.util;

/**
 * A job run by TaskQueue's worker thread.
 */
public interface QueueTask {
	public void execute();
}
