/*
 * SAX handler that stops a parse at its first start element and reports the outcome through the
 * type of exception it throws. The caller supplies a boolean array whose first slot gets set, so
 * after catching the exception it can still tell an element was reached. When the namespace and
 * local name match and Options.mode is 0, a present attribute value travels in an
 * ElementValueException and a missing one gives a SAXException; any other case ends in
 * UnexpectedElementException.
 */
package org.semanticweb.kaon2;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class ElementCheckHandler extends DefaultHandler {

    /**
     * Array owned by the caller and kept by reference; only index 0 is written.
     */
    final boolean[] elementSeen;

    /**
     * Filled once in the static block below.
     */
    private static final String[] strings;

    static {
        String[] strings_ = new String[4];
        strings_[0] = decode("");
        strings_[1] = decode("");
        strings_[2] = decode("");
        strings_[3] = decode("");
        strings = strings_;
    }

    // Strings are stored XOR-masked and unmasked when the class is loaded.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 55; break;
                case 1: key = 28; break;
                case 2: key = 107; break;
                case 3: key = 68; break;
                default: key = 45; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    ElementCheckHandler(boolean[] elementSeen) throws SAXException {
        this.elementSeen = elementSeen;
    }

    // Records that an element was seen, then always ends the parse by throwing.
    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {
        // Set before any throw, since every path out of this method throws.
        elementSeen[0] = true;
        if (strings[3].equals(namespaceURI) && strings[1].equals(localName)) {
            // The attribute is looked up in the same namespace that the element had to match.
            String value = attributes.getValue(strings[3], strings[0]);
            if (Options.mode == 0) {
                if (value == null)
                    throw new SAXException(strings[2]);
                else
                    throw new ElementValueException(value);
            }
        }
        throw new UnexpectedElementException();
    }

}
