/*
 * DownloadException subtype that forwards its message, distinguishable only by type.
 */
package com.syrevio.download.errors;

public class NetworkException extends DownloadException {

	public NetworkException(String error) {
		super(error);
	}
}
