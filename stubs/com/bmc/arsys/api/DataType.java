package com.bmc.arsys.api;

/**
 * Stand-in for the AR System Java API's data types, with the codes this project's code reads.
 */
public enum DataType {
	/**
	 * Only five types here; the real API defines more, such as REAL and ENUM.
	 */
	NULL(0), INTEGER(2), CHAR(4), TIME(7), ATTACHMENT(11);

	private final int code;

	DataType(int code) {
		this.code = code;
	}
	public int toInt() {
		return code;
	}
}
