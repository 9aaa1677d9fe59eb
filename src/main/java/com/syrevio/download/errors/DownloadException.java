/*
 * Checked exception carrying a message; FileException and NetworkException extend it.
 */
package com.syrevio.download.errors;

public class DownloadException extends Exception {

	public DownloadException(String error) {
		super(error);
	}
}
