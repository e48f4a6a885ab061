package com.solrevex.operator.salesforce.soql;

/**
 * One condition of a simple query's WHERE clause: a field, a comparison operator and a value. For a set
 * operator the value is the text of the value list without its parentheses, e.g. {@code 'a','b'}.
 */
public class AtomicExpression {

	private final String name;
	private final ComparisonOperator operator;
	private final String value;

	public AtomicExpression(String name, ComparisonOperator operator, String value) {
		this.name = name;
		this.operator = operator;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public ComparisonOperator getOperator() {
		return operator;
	}

	public String getValue() {
		return value;
	}

	/** The condition as SOQL, e.g. {@code Name = 'x'} or {@code Name IN ('a','b')}. */
	@Override
	public String toString() {
		String op = operator.getValue().toUpperCase();
		return operator.isSetOperator() ? name + " " + op + " (" + value + ")" : name + " " + op + " " + value;
	}
}
