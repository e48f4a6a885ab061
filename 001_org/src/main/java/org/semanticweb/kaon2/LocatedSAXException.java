/*
 * Extends SAXException so that it keeps where in a document the error happened: public ID, system
 * ID, line and column. The value -1 marks a line or column as unknown. When at least one of the
 * two is known, the message is prefixed with location text built from the strings in messages.
 */
package org.semanticweb.kaon2;

import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class LocatedSAXException extends SAXException {

	protected String publicId;
	protected String systemId;
	protected int lineNumber;
	protected int columnNumber;

	public LocatedSAXException(String string) {
		this(string, null, null, -1, -1);
	}

	/**
	 * The locator must not be null, because all four location values are read from it right away.
	 */
	public LocatedSAXException(String string, Locator locator) {
		this(string, locator.getPublicId(), locator.getSystemId(), locator.getLineNumber(), locator.getColumnNumber());
	}

	public LocatedSAXException(String string, String publicId, String systemId,
			int lineNumber, int columnNumber) {
		super(((lineNumber != -1 || columnNumber != -1) ? ""
				+ messages[1] + lineNumber
				+ ""
				+ messages[0] + columnNumber
				+ messages[2]
				: "") + string);
		this.publicId = publicId;
		this.systemId = systemId;
		this.lineNumber = lineNumber;
		this.columnNumber = columnNumber;
	}

	public String getPublicId() {
		return publicId;
	}

	public String getSystemId() {
		return systemId;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public int getColumnNumber() {
		return columnNumber;
	}

	private static String[] messages;
	static {
		String[] m = new String[3];
		m[0] = ""
			.intern();
		m[1] = ""
			.intern();
		m[2] = ""
			.intern();
		messages = m;
	}

}
