package com.garrinia.utils;

/**
 * An exception that keeps the exception that caused it, so a failure deep in a store or a
 * parser can be handed up with a message of its own.
 */
public class ChainException extends Exception
{
	private Exception exception = null;

	public ChainException(String message)
	{
		super(message);
	}

	public ChainException(String message, Exception e)
	{
		super(message, e);
		exception = e;
	}

	/**
	 * The exception this one was raised for, or null.
	 */
	public Exception getException()
	{
		return exception;
	}
}
