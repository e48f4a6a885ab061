// Stand-in for the SolreVex host core (not in this repository, served by no registry): XML helpers: a DOM document as indented text.
package com.solrevex.io.process;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import com.solrevex.tools.XMLException;

public class XMLTools {

	public static String toString(Document document) throws XMLException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			StringWriter text = new StringWriter();
			transformer.transform(new DOMSource(document), new StreamResult(text));
			return text.toString();
		} catch (TransformerException e) {
			throw new XMLException("Cannot write the XML: " + e.getMessage());
		}
	}
}
