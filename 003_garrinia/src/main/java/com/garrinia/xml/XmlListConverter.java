package com.garrinia.xml;

import org.jdom.Element;

/**
 * Turns the entries of a config list into XML and back. Implementations need a public
 * no-argument constructor, because config files name them by class.
 */
public interface XmlListConverter
{
	/** The element written for one list entry. */
	Element getElement(Object value) throws Exception;

	/** The list entry read from one element. */
	Object getValue(Element el) throws Exception;
}
