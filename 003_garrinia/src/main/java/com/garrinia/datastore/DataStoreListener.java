package com.garrinia.datastore;

/**
 * Hears of changes to a store's entries.
 */
public interface DataStoreListener
{
	void handleEvent(DataStoreEvent event);
}
