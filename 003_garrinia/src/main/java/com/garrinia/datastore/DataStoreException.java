package com.garrinia.datastore;

import com.garrinia.utils.ChainException;

/**
 * Thrown when a store cannot read, write or find what it is asked for, or an access is refused.
 */
public class DataStoreException extends ChainException
{
	public DataStoreException(String message)
	{
		super(message);
	}

	public DataStoreException(String message, Exception e)
	{
		super(message, e);
	}
}
