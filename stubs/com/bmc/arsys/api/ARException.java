package com.bmc.arsys.api;

/**
 * Stand-in for the AR System Java API's error.
 */
public class ARException extends Exception {
	/**
	 * Keeps only a message here; the real exception carries a list of numbered status messages.
	 */
	public ARException(String message) {
		super(message);
	}
}
