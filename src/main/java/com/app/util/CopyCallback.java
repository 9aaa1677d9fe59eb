package com.app.util;

/**
 * Told when an asset has been copied.
 */
public interface CopyCallback {
	public void onCopied();
}
