package com.app.lib.util;

/**
 * Told when a piece of work has finished.
 */
public interface DoneListener {
	public void onDone();
}
