package com.garrinia.xml;

import org.jdom.Element;

/**
 * An object that writes itself as a JDOM element. Classes that also read themselves back
 * offer a constructor taking that element.
 */
public interface JDOMXmlOutputter
{
	Element getAsJDOMElement() throws XmlOutputterException;
}
