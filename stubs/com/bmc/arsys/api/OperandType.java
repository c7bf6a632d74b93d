package com.bmc.arsys.api;

/**
 * Stand-in for the AR System Java API's operand types: a field id or a value.
 */
public enum OperandType {
	FIELDID, VALUE
}
