package com.solrevex.extension.cloud.connectivity.gui.dialog.salesforce.model;

/**
 * The SOQL query as free text, edited in the advanced card of the query dialog.
 */
public class SalesForceAdvancedQueryModel {

	private String query;

	public SalesForceAdvancedQueryModel(String query) {
		this.query = query;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}
}
