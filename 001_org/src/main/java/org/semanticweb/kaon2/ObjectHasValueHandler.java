/*
 * Handles an XML element for an object has-value restriction. The constructor reads one attribute
 * through the parser and turns its value into an individual with the KAON2 factory. finish() then
 * tells the parser the element has ended and appends an objectHasValue description to the caller's
 * description list. That description is built from the given object property and the individual.
 */
package org.semanticweb.kaon2;

import java.util.List;

import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ObjectHasValueHandler extends ElementHandler {

	protected List<Description> descriptions;
	protected ObjectProperty objectProperty;
	protected Individual individual;

	final OwlXmlParser parser;

	/**
	 * The two strings set by the static block and passed to parser.getAttributeValue in the
	 * constructor.
	 */
	private static String[] strings;

	static {
		// XOR-decodes the string constants
		String[] staticStrings = new String[2];
		char[] chars = "".toCharArray();
		int index = 0;
		do {
			int key;
			switch (index % 5) {
			case 0:
				key = 16;
				break;
			case 1:
				key = 113;
				break;
			case 2:
				key = 113;
				break;
			case 3:
				key = 64;
				break;
			default:
				key = 4;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < chars.length);
		staticStrings[0] = new String(chars).intern();
		chars = "".toCharArray();
		index = 0;
		do {
			int key;
			switch (index % 5) {
			case 0:
				key = 16;
				break;
			case 1:
				key = 113;
				break;
			case 2:
				key = 113;
				break;
			case 3:
				key = 64;
				break;
			default:
				key = 4;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < chars.length);
		staticStrings[1] = new String(chars).intern();
		strings = staticStrings;
	}
	
	/**
	 * The individual is read here, when the element starts, not in finish(). The descriptions list
	 * is the caller's own list, and finish() appends to it.
	 */
	public ObjectHasValueHandler(OwlXmlParser parser, List descriptions,
			ObjectProperty objectProperty, Attributes attrs) throws SAXException {
		super(parser);
		this.parser = parser;
		this.descriptions = descriptions;
		this.objectProperty = objectProperty;
		String iString = parser.getAttributeValue(attrs, strings[1],
				strings[0]);
		this.individual = KAON2Manager.factory().individual(iString);
	}

	@Override
	public void finish() throws SAXException {
		// Closes the element in the parser first, then adds the finished restriction to the
		// caller's list.
		parser.finishElement();
		descriptions.add(KAON2Manager.factory().objectHasValue(objectProperty,
				individual));
	}
}
