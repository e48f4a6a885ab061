package com.garrinia.xml;

import org.jdom.JDOMException;

/**
 * Thrown when the text of an attribute or element cannot be turned into the wanted type
 * (a number, a boolean, a date).
 */
public class XmlConversionException extends JDOMException
{
	public XmlConversionException(String message)
	{
		super(message);
	}
}
