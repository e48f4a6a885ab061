/*
 * Reports a parse failure as a SAX exception, keeping the text in a public message field.
 */
package org.semanticweb.kaon2;

import org.xml.sax.SAXException;

public class ParseFailureException
  extends SAXException
{
  
  public String message;
  
  public ParseFailureException(String message) { this.message=message; }
  
}
