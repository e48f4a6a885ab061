/*
 * Represents an axiom pairing a data property with a data range. The pair is set once through the
 * protected constructor, which the static create method or parse calls. toString writes a fixed
 * header, the property, a space, the range and a closing bracket into a shared buffer. equals and
 * hashCode depend only on the two parts, so any DataPropertyRange implementation with equal parts
 * compares equal. parse advances the tokenizer once, then reads the property and after it the
 * range from the same token stream.
 */
package org.semanticweb.kaon2;

import java.io.StreamTokenizer;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyRange;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.DataRange;

public class DataPropertyRangeImpl extends AbstractAxiom implements DataPropertyRange {
    private static final long SERIAL_VERSION = -2208065508442798306L;

    protected final DataProperty dataProperty;
    protected final DataRange range;
    /**
     * Decoded once in the static block below and written as the first part of every toString
     * result.
     */
    private static String header;

    static {
        int offset = 0;
        char[] chars = "".toCharArray();
        // each character is XORed with a key that cycles every five positions
        do {
            char d;
            switch (offset % 5) {
                case 0:
                    d = 24;
                    break;
                case 1:
                    d = 12;
                    break;
                case 2:
                    d = 42;
                    break;
                case 3:
                    d = 17;
                    break;
                default:
                    d = 79;
                    break;
            }
            chars[offset] = (char) (chars[offset] ^ d);
            offset++;
        } while (offset < chars.length);
        header = new String(chars).intern();
    }

    /**
     * Protected, so code outside the package and subclasses goes through create or parse.
     */
    protected DataPropertyRangeImpl(DataProperty dataProperty, DataRange range) {
        this.dataProperty = dataProperty;
        this.range = range;
    }

    public DataProperty getDataProperty() {
        return dataProperty;
    }

    public DataRange getRange() {
        return range;
    }

    /**
     * Each part appends itself to the same buffer, so the output reads header, property, space,
     * range, then a closing bracket.
     */
    public void toString(StringBuffer buffer, Namespaces namespaces) {
        buffer.append(header);
        dataProperty.toString(buffer, namespaces);
        buffer.append(' ');
        range.toString(buffer, namespaces);
        buffer.append(']');
    }

    /**
     * Hands this axiom to the visitor and returns whatever the chosen visit overload returns.
     */
    public Object accept(KAON2Visitor visitor) {
        return visitor.visit(this);
    }

    /**
     * Consistent with equals because it uses the same two fields; for example, part hashes 3 and 5
     * give 3 * 7 + 5 = 26.
     */
    public int hashCode() {
        return dataProperty.hashCode() * 7 + range.hashCode();
    }

    /**
     * Compares through the interface getters, so an instance of another DataPropertyRange class
     * can be equal to this one.
     */
    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (!(object instanceof DataPropertyRange))
            return false;
        DataPropertyRange e = (DataPropertyRange) object;
        return dataProperty.equals(e.getDataProperty()) && range.equals(e.getRange());
    }

    public static DataPropertyRangeImpl create(DataProperty dataProperty, DataRange range) {
        return new DataPropertyRangeImpl(dataProperty, range);
    }

    /**
     * The property must come first in the token stream and the range after it, because the two
     * parsers consume tokens in that order.
     */
    public static DataPropertyRangeImpl parse(StreamTokenizer tokenizer, Namespaces namespaces) throws KAON2Exception {
        AbstractDescription.nextToken(tokenizer);
        return create(DataPropertyFactory.parse(tokenizer, namespaces), DataRangeParser.parse(tokenizer,
                1, namespaces));
    }
}
