package com.solrevex.extension.cloud.connectivity.operator.salesforce.soql;

/**
 * One sort key of a simple query's ORDER BY clause.
 */
public class OrderBy {

	private final String field;
	private final SortingOrder sortingOrder;

	public OrderBy(String field, SortingOrder sortingOrder) {
		this.field = field;
		this.sortingOrder = sortingOrder;
	}

	public String getField() {
		return field;
	}

	public SortingOrder getSortingOrder() {
		return sortingOrder;
	}

	/** The sort key as SOQL, e.g. {@code Name asc}. */
	@Override
	public String toString() {
		return field + (sortingOrder == SortingOrder.DESCENDING ? " desc" : " asc");
	}
}
