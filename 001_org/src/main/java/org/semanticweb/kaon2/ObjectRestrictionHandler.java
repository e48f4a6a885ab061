package org.semanticweb.kaon2;

import java.util.List;

import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handler for object restrictions
 */
public class ObjectRestrictionHandler extends ElementHandler implements SaxHandler {
    protected List<Description> descriptions;
    protected ObjectProperty property;
    protected boolean universal;
    final OwlXmlParser parser;
    private static String[] strings;

    /* the strings are stored XOR-encoded */
    static {
        String[] encoded = { "", "" };
        String[] decoded = new String[2];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 82;
                        break;
                    case 1:
                        key = 1;
                        break;
                    case 2:
                        key = 115;
                        break;
                    case 3:
                        key = 36;
                        break;
                    default:
                        key = 91;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }

    /** Constructor
     * @param p - parser object
     * @param list - description list
     * @param o - restricted property
     * @param att - attributes of the element
     * @param value to determine universal or existential restriction
     * @throws org.xml.sax.SAXException
     */
    public ObjectRestrictionHandler(OwlXmlParser p, List list, ObjectProperty o, Attributes att, boolean value) throws SAXException {
        super(p);
        this.parser = p;
        descriptions = list;
        property = o;
        universal = value;
        String s = p.getAttribute(att, strings[0], strings[1]);
        if (s != null)
            addRestriction(KAON2Manager.factory().owlClass(s));
    }
    /** Start the element
      * @param uri -  uri
      * @param localName - local name
      * @param qName - qualified name
      * @param att - attributes
      * @throws org.xml.sax.SAXException
      */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes att) throws SAXException {
        if(strings[0].equals(uri)) {
            parser.parseDescription(uri, localName, att, this);
            if (ElementHandler.flowMode == 0) {
                return;
            }
        }
        parser.handlers.push(new IgnoredElementHandler(parser));
    }
    /** End of element
     * @throws org.xml.sax.SAXException
     */
    @Override
    public void endElement() throws SAXException {
        parser.popHandler();
    }
    /**
     * Add the restriction
     * @param description - description
     */
    public void addRestriction(Description description) {
        if(universal) {
            descriptions.add(KAON2Manager.factory().objectAll(property, description));
            if (ElementHandler.flowMode == 0) {
                return;
            }
        }
        descriptions.add(KAON2Manager.factory().objectSome(property, description));
    }
}
// end of class ObjectRestrictionHandler
