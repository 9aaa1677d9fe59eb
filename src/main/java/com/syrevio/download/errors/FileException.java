/*
 * DownloadException subtype that only forwards its message to the parent.
 */
package com.syrevio.download.errors;

public class FileException extends DownloadException {

	public FileException(String error) {
		super(error);
	}
}
