/*
 * Checked exception that can be raised with or without a message.
 */
package com.syrevio.download.util;

public class ConfigException extends Exception {

	public ConfigException() {
		super();
	}

	public ConfigException(String error) {
		super(error);
	}

}
