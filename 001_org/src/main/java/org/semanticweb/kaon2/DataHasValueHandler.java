/*
 * SAX element handler that builds a data-has-value description for one data property. Each child
 * element start pushes a ConstantHandler, linked back to this handler, onto the parser's handler
 * stack. Finish pops this handler and appends dataHasValue(property, value) to the description
 * list supplied by the caller. Value starts null, and a start element is refused once value is
 * non-null.
 */
package org.semanticweb.kaon2;

import java.util.List;

import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.logic.Constant;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DataHasValueHandler extends ElementHandler {
    
	/**
	 * Message for the parser error raised on an extra child element; the static initializer sets
	 * it once.
	 */
	private static String errorMessage;
	
	protected List<Description> descriptions;
    protected DataProperty property;
    protected Constant value;
    
    final XmlOntologyParser parser;

    public DataHasValueHandler(XmlOntologyParser parser,List descriptions,DataProperty property) {
        super(parser);
        this.parser=parser;
        this.descriptions=descriptions;
        this.property=property;
    }
    
    @Override
    public void startElement(String namespaceURI,String localName,String qName,Attributes attrs) throws SAXException {
        // Only one constant child is accepted: once value is set, a further start element raises a
        // parser error instead of pushing another handler.
        if (value!=null)
            throw parser.error(errorMessage);
        
        parser.handlers.push(new ConstantHandler(this,attrs));
    }
    
    @Override
    public void finish() throws SAXException {
        parser.popHandler();
        // The list belongs to the caller, so the new description is visible to whoever created
        // this handler.
        descriptions.add(KAON2Manager.factory().dataHasValue(property,value));
    }
    
    static {
    	// Builds errorMessage by XOR-ing each character with a key chosen by its index, then
    	// interns the result.
    	char[] chars = "".toCharArray();
        int index = 0;
        do {
            int key;
            // The key repeats with period five: index 7 gives 7 % 5 = 2, so the key is 77.
            switch(index %5) {
                case 0:
                    key = 110;
                    break;
                case 1:
                    key = 12;
                    break;
                case 2:
                    key = 77;
                    break;
                case 3:
                    key = 99;
                    break;
                default:
                    key = 105;
                    break;
            }
            chars[index] = (char)(chars[index] ^ key);
            ++index;
        } while (index < chars.length);
        errorMessage = new String(chars).intern();
    }
    
}
