package com.garrinia.xml;

import org.jdom.Element;

/**
 * Turns the values of a config map into XML and back (keys stay text). Implementations need a
 * public no-argument constructor, because config files name them by class.
 */
public interface XmlMapConverter
{
	/** The element written for one map value. */
	Element getElement(Object value) throws Exception;

	/** The map value read from one element. */
	Object getValue(Element el) throws Exception;
}
