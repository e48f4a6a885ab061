package com.garrinia.xml;

import com.garrinia.utils.ChainException;

/**
 * Thrown when an object cannot be written as XML.
 */
public class XmlOutputterException extends ChainException
{
	public XmlOutputterException(String message)
	{
		super(message);
	}

	public XmlOutputterException(String message, Exception e)
	{
		super(message, e);
	}
}
