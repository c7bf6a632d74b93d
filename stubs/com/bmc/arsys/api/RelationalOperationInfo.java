/*
 * Stores each operator as an index into OPERATORS, a table that toString and
 * ARServerUser.parseQualification both use.
 */
package com.bmc.arsys.api;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the AR System Java API's relational operation: 1 =, 2 >, 3 >=, 4 <, 5 <=, 6 !=,
 * 7 LIKE between two operands.
 */
public class RelationalOperationInfo {
	static final List<String> OPERATORS = Arrays.asList("", "=", ">", ">=", "<", "<=", "!=", "LIKE");
	private final int operation;
	private final ArithmeticOrRelationalOperand leftOperand;
	private final ArithmeticOrRelationalOperand rightOperand;

	public RelationalOperationInfo(int operation, ArithmeticOrRelationalOperand leftOperand, ArithmeticOrRelationalOperand rightOperand) {
		this.operation = operation;
		this.leftOperand = leftOperand;
		this.rightOperand = rightOperand;
	}
	public int getOperation() {
		return operation;
	}
	public ArithmeticOrRelationalOperand getLeftOperand() {
		return leftOperand;
	}
	public ArithmeticOrRelationalOperand getRightOperand() {
		return rightOperand;
	}
	@Override
	public String toString() {
		return leftOperand + " " + OPERATORS.get(operation) + " " + rightOperand;
	}
}
