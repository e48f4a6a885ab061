package com.garrinia.ecom;

import com.garrinia.utils.ChainException;

/**
 * <code>ConfigDataException</code> is thrown when an operation relating to
 * config data fails. With the exception of the message, this class is identical
 * to its parent.
 */
public class ConfigDataException extends ChainException
{
	public ConfigDataException(String message, Exception e)
	{
		super(message, e);
	}
	
	public ConfigDataException(String message)
	{
		super(message);
	}
}
