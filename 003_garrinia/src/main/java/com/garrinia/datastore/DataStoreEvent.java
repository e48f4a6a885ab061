package com.garrinia.datastore;

import java.util.EventObject;

/**
 * Tells a listener that the entry under a key changed, with the event that revealed it (a
 * FileChangeEvent for the file store).
 */
public class DataStoreEvent extends EventObject
{
	private final Object key;
	private final EventObject externalEvent;

	public DataStoreEvent(DataStore source, Object key, EventObject externalEvent)
	{
		super(source);
		this.key = key;
		this.externalEvent = externalEvent;
	}

	public Object getKey()
	{
		return key;
	}

	public EventObject getExternalEvent()
	{
		return externalEvent;
	}
}
