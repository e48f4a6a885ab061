package com.solrevex.extension.cloud.connectivity.operator.salesforce.soql;

/**
 * Will be thrown if the passed SOQL query is syntactically not correct.
 * 
 */
public class InvalidSOQLQuery extends Exception {

	/**
	 * A fixed ID keeps serialized instances readable after compatible class changes.
	 */
	private static final long serialVersionUID = 8634742930394337882L;

	public InvalidSOQLQuery(String message) {
		super(message);
	}
}
