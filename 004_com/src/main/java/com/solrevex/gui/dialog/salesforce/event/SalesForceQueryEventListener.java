package com.solrevex.gui.dialog.salesforce.event;

import java.util.EventListener;

/**
 * Is told of the changes of a simple SOQL query model.
 */
public interface SalesForceQueryEventListener extends EventListener {

	void modelChanged(SalesForceQueryEvent event);
}
