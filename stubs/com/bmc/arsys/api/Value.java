package com.bmc.arsys.api;

import java.io.Serializable;

/**
 * Stand-in for the AR System Java API's field value, written from this project's callers: a value
 * with its data type (empty, character, integer, time or attachment).
 */
public class Value implements Serializable {
	private final DataType dataType;
	private final Object value;

	public Value() {
		this(DataType.NULL, null);
	}
	public Value(String value) {
		this(DataType.CHAR, value);
	}
	public Value(int value) {
		this(DataType.INTEGER, value);
	}
	public Value(Timestamp value) {
		this(DataType.TIME, value);
	}
	public Value(AttachmentValue value) {
		this(DataType.ATTACHMENT, value);
	}
	private Value(DataType dataType, Object value) {
		this.dataType = dataType;
		this.value = value;
	}
	public DataType getDataType() {
		return dataType;
	}
	public Object getValue() {
		return value;
	}
	// Integers as they are, times as seconds, anything else 0
	public int getIntValue() {
		if (value instanceof Timestamp) {
			return (int) ((Timestamp) value).getValue();
		}
		return value instanceof Integer ? (Integer) value : 0;
	}
	@Override
	public String toString() {
		return value == null ? "" : value.toString();
	}
}
