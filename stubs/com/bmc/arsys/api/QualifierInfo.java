/*
 * Holds one immutable node of a qualification tree, and toString wraps each nested node in
 * parentheses.
 */
package com.bmc.arsys.api;

/**
 * Stand-in for the AR System Java API's qualification: 1 AND, 2 OR, 3 NOT (left operand only) of
 * nested qualifications, or 4, a relational operation.
 */
public class QualifierInfo {
	private final int operation;
	private final QualifierInfo leftOperand;
	private final QualifierInfo rightOperand;
	private final RelationalOperationInfo relationalOperationInfo;

	public QualifierInfo(RelationalOperationInfo relationalOperationInfo) {
		this.operation = 4;
		this.leftOperand = null;
		this.rightOperand = null;
		this.relationalOperationInfo = relationalOperationInfo;
	}
	public QualifierInfo(int operation, QualifierInfo leftOperand, QualifierInfo rightOperand) {
		this.operation = operation;
		this.leftOperand = leftOperand;
		this.rightOperand = rightOperand;
		this.relationalOperationInfo = null;
	}
	public int getOperation() {
		return operation;
	}
	public QualifierInfo getLeftOperand() {
		return leftOperand;
	}
	public QualifierInfo getRightOperand() {
		return rightOperand;
	}
	public RelationalOperationInfo getRelationalOperationInfo() {
		return relationalOperationInfo;
	}
	@Override
	public String toString() {
		switch (operation) {
		case 1:
			return "(" + leftOperand + ") AND (" + rightOperand + ")";
		case 2:
			return "(" + leftOperand + ") OR (" + rightOperand + ")";
		case 3:
			return "NOT (" + leftOperand + ")";
		default:
			return String.valueOf(relationalOperationInfo);
		}
	}
}
