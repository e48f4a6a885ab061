package com.solrevex.extension.cloud.connectivity.gui.dialog.salesforce.model;

import com.solrevex.gui.dialog.salesforce.event.SalesForceQueryEvent;
import com.solrevex.gui.dialog.salesforce.event.SalesForceQueryEventListener;
import com.solrevex.extension.cloud.connectivity.operator.salesforce.soql.AtomicExpression;
import com.solrevex.extension.cloud.connectivity.operator.salesforce.soql.InvalidSOQLQuery;
import com.solrevex.extension.cloud.connectivity.operator.salesforce.soql.OrderBy;
import com.solrevex.extension.cloud.connectivity.operator.salesforce.soql.SOQLQuery;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.event.EventListenerList;

/**
 * This is the model for the simple query dialog.
 */
public class SalesForceSimpleQueryModel {

	/**
	 * Null whenever the string could not be parsed. isSimpleQuery tests exactly this, and every
	 * query accessor throws IllegalStateException while it is null.
	 */
	private SOQLQuery query;
	private final EventListenerList eventListener;
	/**
	 * While true, fireEvent returns without notifying anyone. Events raised in that time are
	 * dropped, not queued.
	 */
	private AtomicBoolean isUpdating = new AtomicBoolean();

	public SalesForceSimpleQueryModel(String queryString) {
		try {
			// A parse failure is swallowed here, so the model still gets built and reports
			// isSimpleQuery() == false instead of throwing.
			query = new SOQLQuery(queryString);
		} catch (InvalidSOQLQuery e) {
			query = null;
		}
		eventListener = new EventListenerList();
	}

	/**
	 * Sets the query from the given String.
	 *
	 * @throws InvalidSOQLQuery
	 */
	public void setQueryString(String queryString) throws InvalidSOQLQuery {
		// If parsing throws, the previous query stays in place and no event is fired. Unlike the
		// constructor, a failed parse here does not set the query to null.
		query = new SOQLQuery(queryString);
		// The whole query was replaced, so listeners get the general QUERY_CHANGED rather than one
		// of the clause-specific events.
		fireQueryChangedEvent();
	}

	/**
	 * To register for changes of the query.
	 * {@link SalesForceQueryEventListener}
	 */
	public void registerEventListener(SalesForceQueryEventListener listener) {
		eventListener.add(SalesForceQueryEventListener.class, listener);
	}

	/**
	 * To unregister from SalesForce events.
	 *
	 * @see #registerEventListener(SalesForceQueryEventListener)
	 */
	public void removeEventListener(SalesForceQueryEventListener listener) {
		eventListener.remove(SalesForceQueryEventListener.class, listener);
	}

	/**
	 * To check if the underlying query is a simple query. If a query is not a simple query,
	 * then the query methods of the class will throw an {@link IllegalStateException}
	 */
	public boolean isSimpleQuery() {
		return query != null;
	}

	/**
	 * Returns the current query as String.
	 *
	 * @throws IllegalStateException
	 *             if this is not a simple query. You should check this first by calling {@link SalesForceSimpleQueryModel#isSimpleQuery()}.
	 */
	public String getQueryString() throws IllegalStateException {
		if (!isSimpleQuery()) {
			throw new IllegalStateException("not a simple query!");
		}
		return query.toString();
	}

	/**
	 * Returns the fields of the SOQL query. This throws an {@link IllegalStateException} if the underlying
	 * SOQLQuery is invalid.
	 */
	public List<String> getFields() throws IllegalStateException {
		if (!isSimpleQuery()) {
			throw new IllegalStateException("query is not a simple query!");
		}
		return query.getFields();
	}

	/**
	 * Sets the fields that are selected in the query. This throws an {@link IllegalStateException}
	 * if the underlying query is invalid.
	 */
	public void setFields(List<String> fields) throws IllegalStateException {
		if (!isSimpleQuery()) {
			throw new IllegalStateException("query is not a simple query!");
		}
		query.setFields(fields);
		fireSelectedChangedEvent();
	}

	/**
	 * Gets the object that is queried in the from clause of the SOQL query. This throws an
	 * {@link IllegalStateException} if the underlying SOQLQuery is invalid.
	 */
	public String getObject() throws IllegalStateException {
		if (!isSimpleQuery()) {
			throw new IllegalStateException("query is not a simple query!");
		}
		return query.getObject();
	}

	/**
	 * Sets the object that is queried in the from clause of the SOQL query. This throws an
	 * {@link IllegalStateException}, if the underlying SOQLQuery is invalid.
	 */
	public void setObject(String object) throws IllegalStateException {
		if (!isSimpleQuery()) {
			throw new IllegalStateException("query is not a simple query!");
		}
		// Setting the current object again returns early, so the selected fields survive and no
		// event is fired. A null object throws NullPointerException here.
		if (object.equals(query.getObject())) {
			return;

		}
		query.setObject(object);
		query.setFields(Arrays.asList("Id"));// reset to a dummy field because the object has been modified
		// This fires only after both the object and the fields have changed, so listeners never
		// see the new object paired with the old field list.
		fireFromChangedEvent();
	}

	/**
	 * Gets the list of {@link AtomicExpression} for the where clause of this SOQL query. This throws
	 * an {@link IllegalStateException} if the underlying SOQLQuery is invalid.
	 */
	public List<AtomicExpression> getFilters() throws IllegalStateException {
		if (!isSimpleQuery()) {
			throw new IllegalStateException("query is not a simple query!");
		}
		return query.getAtomicExpressions();
	}

	/**
	 * Sets the order by of the SOQLQuery without validating the SOQLQuery.
	 *
	 * @throws IllegalStateException
	 *             if the underlying SOQLQuery is invalid.
	 */
	public void setSorting(List<OrderBy> sorting) throws IllegalStateException {
		if (!isSimpleQuery()) {
			throw new IllegalStateException("query is not a simple query!");
		}
		query.setOrderBy(sorting);
		fireOrderByChangedEvent();
	}

	/**
	 * Returns a list of order bys of the underlying SOQQuery.
	 *
	 * @throws IllegalStateException
	 *             if the underlying SOQLQuery is invalid.
	 *
	 * @see OrderBy
	 */
	public List<OrderBy> getSorting() throws IllegalStateException {
		if (!isSimpleQuery()) {
			throw new IllegalStateException("query is not a simple query!");
		}
		return query.getOrderBy();
	}

	/**
	 * Sets the where clause of the SOQL query.
	 *
	 * @throws IllegalStateException
	 *             if the underlying SOQLString is invalid.
	 */
	public void setFilters(List<AtomicExpression> filters) throws IllegalStateException {
		if (!isSimpleQuery()) {
			throw new IllegalStateException("query is not a simple query!");
		}
		query.setAtomicExpression(filters);
		fireWhereChangedEvent();
	}

	/**
	 * The limit of the SOQLQuery, i.e. the number of result rows of the SOQQuery. Returns null, if
	 * the query has no limit. Throws an {@link IllegalStateException} if the underlying SOQLQuery is
	 * invalid.
	 */
	public Integer getLimit() throws IllegalStateException {
		if (!isSimpleQuery()) {
			throw new IllegalStateException("query is not a simple query!");
		}
		return query.getLimit();
	}

	/**
	 * Sets the limit of the SOQLQuery, i.e. the number of result rows of the SOQQuery. Throws an
	 * {@link IllegalStateException} if the underlying SOQLQuery is invalid.
	 */
	public void setLimit(int limit) throws IllegalStateException {
		if (!isSimpleQuery()) {
			throw new IllegalStateException("query is not a simple query!");
		}
		query.setLimit(limit);
		fireLimitChangedEvent();
	}
	
	/**
	 * Returns true if the atomic expressions are combined with an OR.
	 * @throws IllegalStateException if this is not a simple query. See {@link SalesForceSimpleQueryModel#isSimpleQuery()}
	 */
	public boolean isOrCondition() throws IllegalStateException{
		if (!isSimpleQuery()) {
			throw new IllegalStateException("not a simple query!");
		}
		return query.isOrCondition();
	}

	/**
	 * Returns true if the atomic expressions are combined with an AND.
	 * @throws IllegalStateException if this is not a simple query. See {@link SalesForceSimpleQueryModel#isSimpleQuery()}
	 */
	public boolean isAndCondition() throws IllegalStateException{
		if (!isSimpleQuery()) {
			throw new IllegalStateException("not a simple query!");
		}
		return query.isAndCondition();
	}
	
	/**
	 * Sets the expressions combination mode to OR, if orCondition is set to true.
	 * @param orCondition
	 * @throws IllegalStateException if this is not a simple query. See {@link SalesForceSimpleQueryModel#isSimpleQuery()}
	 */
	public void setOrCondition(boolean orCondition) throws IllegalStateException{
		if (!isSimpleQuery()) {
			throw new IllegalStateException("not a simple query!");
		}
		// No event is fired for this change. Listeners only notice it through a later event, for
		// example the QUERY_CHANGED sent by setUpdatingStop.
		query.setOrCondition(orCondition);
	}
	
	/**
	 * Sets the expressions combination mode to AND, if andCondition is set to true.
	 * @param andCondition
	 * @throws IllegalStateException  if this is not a simple query. See {@link SalesForceSimpleQueryModel#isSimpleQuery()}
	 */
	public void setAndCondition(boolean andCondition) throws IllegalStateException{
		if (!isSimpleQuery()) {
			throw new IllegalStateException("not a simple query!");
		}
		// As with setOrCondition, no event is fired here.
		query.setAndCondition(andCondition);
	}

	/**
	 * All events are suppressed until the updating mode has been reset by {@link SalesForceSimpleQueryModel#setUpdatingStop()}.
	 */
	public void setUpdatingStart() {
		// Calls are not counted: one setUpdatingStop ends suppression, however many starts came
		// before it.
		isUpdating.set(true);
	}
	
	/**
	 * Resets the updating mode and is going to fire a query Changed Event.
	 */
	public void setUpdatingStop() {
		isUpdating.set(false);
		// One QUERY_CHANGED stands in for every clause event that was suppressed since
		// setUpdatingStart.
		fireQueryChangedEvent();
	}

	/**
	 * This event is fired, when any values are changed.
	 */
	private void fireQueryChangedEvent() {
		fireEvent(SalesForceQueryEvent.EventType.QUERY_CHANGED);
	}

	/**
	 * The limit has been changed.
	 */
	private void fireLimitChangedEvent() {
		fireEvent(SalesForceQueryEvent.EventType.LIMIT_CHANGED);
	}

	/**
	 * The from clause of the SOQLQuery has been changed.
	 */
	private void fireFromChangedEvent() {
		fireEvent(SalesForceQueryEvent.EventType.FROM_CHANGED);
	}

	/**
	 * The select clause of the SOQL query has been changed.
	 */
	private void fireSelectedChangedEvent() {
		fireEvent(SalesForceQueryEvent.EventType.SELECT_CHANGED);
	}

	/**
	 * The where clause of the SOQLQuery has been changed.
	 */
	private void fireWhereChangedEvent() {
		fireEvent(SalesForceQueryEvent.EventType.WHERE_CHANGED);
	}

	/**
	 * The order by clause of the SOQLQuery has been changed.
	 */
	private void fireOrderByChangedEvent() {
		fireEvent(SalesForceQueryEvent.EventType.ORDERBY_CHANGED);
	}

	/**
	 * Notifies all listeners that have registered interest for notification on this event type.
	 * Nothing is fired while the model is in updating mode.
	 */
	private void fireEvent(SalesForceQueryEvent.EventType type) {

		if (isUpdating.get()) {
			return;
		}
		// Guaranteed to return a non-null array
		Object[] listeners = eventListener.getListenerList();
		// EventListenerList stores flat pairs of (class, listener). Stepping back by 2 from the
		// end visits the most recently registered listener first. Example: with three listeners
		// the array has length 6 and i takes the values 4, 2, 0.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == SalesForceQueryEventListener.class) {
				// Each listener gets its own event instance.
				SalesForceQueryEvent e = new SalesForceQueryEvent(type);
				((SalesForceQueryEventListener) listeners[i + 1]).modelChanged(e);
			}
		}
	}
}
