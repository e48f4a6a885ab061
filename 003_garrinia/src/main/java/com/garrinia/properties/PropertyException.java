package com.garrinia.properties;

import com.garrinia.utils.ChainException;

/**
 * Thrown when a properties file holds a property twice or a property without a name.
 */
public class PropertyException extends ChainException
{
	public PropertyException(String message)
	{
		super(message);
	}

	public PropertyException(String message, Exception e)
	{
		super(message, e);
	}
}
