package com.bmc.arsys.api;

import java.io.Serializable;
import java.util.Date;

/**
 * Stand-in for the AR System Java API's time value: seconds since 1970.
 */
public class Timestamp implements Serializable {
	private final long seconds;

	public Timestamp(long seconds) {
		this.seconds = seconds;
	}
	public long getValue() {
		return seconds;
	}
	public Date toDate() {
		return new Date(seconds * 1000);
	}
	@Override
	public String toString() {
		return String.valueOf(seconds);
	}
}
