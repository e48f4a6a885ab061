package com.solrevex.extension.cloud.connectivity.operator.salesforce.soql;

/**
 * Contains all comparison operators a SOQL query can have.
 * 
 */
public enum ComparisonOperator {

	/**
	 * Only INCLUDES, EXCLUDES, IN and NOTIN are flagged as set operators.
	 */
	EQUAL("=", false), NEQUAL("!=", false), GREATER(">", false), GEQ(">=", false), LESSER("<", false), LEQ("<=", false), LIKE("like", false), INCLUDES(
			"includes", true), EXCLUDES("excludes", true), IN("in", true), NOTIN("not in", true);

	private String value;
	private boolean isSetOperator;

	private ComparisonOperator(String value, boolean isSetOperator) {
		this.value = value;
		this.isSetOperator = isSetOperator;
	}

	public String getValue() {
		return value;
	}

	public boolean isSetOperator() {
		return isSetOperator;
	}

	/**
	 * Returns the constant that has the passed String value
	 * @param strValue value of the constant searched
	 * @return Returns the constant that has the passed String value
	 * @throws {@link IllegalArgumentException} if no constant with the given String exists
	 */
	public static ComparisonOperator fromString(String strValue) {
		// A null input skips the search and ends in the IllegalArgumentException below, not a
		// NullPointerException.
		if (strValue != null) {
			for (ComparisonOperator op : ComparisonOperator.values()) {
				// Matching ignores case, so "LIKE" and "Not In" resolve too, but "not  in" with
				// two spaces does not.
				if (strValue.equalsIgnoreCase(op.getValue())) {
					return op;
				}
			}
		}
		throw new IllegalArgumentException("No constant with text " + strValue + " found");
	}

}
