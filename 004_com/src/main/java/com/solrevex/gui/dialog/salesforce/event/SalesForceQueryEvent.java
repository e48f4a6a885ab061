package com.solrevex.gui.dialog.salesforce.event;

/**
 * Tells which part of a simple SOQL query model has changed.
 */
public class SalesForceQueryEvent {

	public enum EventType {
		QUERY_CHANGED, LIMIT_CHANGED, FROM_CHANGED, SELECT_CHANGED, WHERE_CHANGED, ORDERBY_CHANGED
	}

	private final EventType type;

	public SalesForceQueryEvent(EventType type) {
		this.type = type;
	}

	public EventType getType() {
		return type;
	}
}
