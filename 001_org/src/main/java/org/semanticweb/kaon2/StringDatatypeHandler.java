/*
 * Datatype handler for one datatype URI whose values are Java strings: an instance is exactly a
 * String, parsing returns the text unchanged, and formatting uses toString.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.extensionapi.datatype.DatatypeHandler;

class StringDatatypeHandler implements DatatypeHandler {
    protected final String uri_;

    public StringDatatypeHandler(String uri) {
        uri_=uri;
    }

    public boolean isDatatypeInstance(Object value) {
        return (value instanceof String);
    }

    public String getDatatypeURI() {
        return uri_;
    }

    public String toString(Object value) {
        // A null value throws NullPointerException.
        return value.toString();
    }

    public Object parseObject(String value) {
        return value;
    }
}
