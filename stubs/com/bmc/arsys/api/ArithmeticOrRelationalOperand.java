package com.bmc.arsys.api;

/**
 * Stand-in for the AR System Java API's operand of a relational operation: a field id or a value.
 */
public class ArithmeticOrRelationalOperand {
	private final OperandType type;
	private final Object value;

	public ArithmeticOrRelationalOperand(int fieldId) {
		type = OperandType.FIELDID;
		value = fieldId;
	}
	public ArithmeticOrRelationalOperand(Value value) {
		type = OperandType.VALUE;
		this.value = value;
	}
	public OperandType getType() {
		return type;
	}
	// The field id (Integer) or the Value
	public Object getValue() {
		return value;
	}
	@Override
	public String toString() {
		if (type == OperandType.FIELDID) {
			return "'" + value + "'";
		}
		return ((Value) value).getDataType() == DataType.CHAR ? "\"" + value + "\"" : value.toString();
	}
}
