// Stand-in for the SolreVex host core (not in this repository, served by no registry): an error in an XML description.
package com.solrevex.tools;

public class XMLException extends Exception {

	private static final long serialVersionUID = 1L;

	public XMLException(String message) {
		super(message);
	}
}
