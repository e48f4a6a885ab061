/*
 * Orders data ranges in two stages. A kind code comes first, taken from DataRangeTypeVisitor.
 * Ranges of the same kind are then compared by kind: datatypes through DatatypeComparators,
 * negations by recursing into their inner ranges, and one-of ranges by comparing their literal
 * collections with LiteralComparator. Equal ranges return zero at once, so the kind lookup is
 * skipped for them. The static block fills the strings array that the exception message for an
 * unhandled kind is built from.
 */
package org.semanticweb.kaon2;

import java.util.Comparator;

import org.semanticweb.kaon2.api.owl.elements.DataNot;
import org.semanticweb.kaon2.api.owl.elements.DataOneOf;
import org.semanticweb.kaon2.api.owl.elements.DataRange;
import org.semanticweb.kaon2.api.owl.elements.Datatype;

public class DataRangeComparator implements Comparator<DataRange> {

    static private String[] strings;         
    static {
        // decode the message strings
        String[] decoded = new String[2];
        char[] chars = "".toCharArray();
        int pos = 0;

        do {
          char c = chars[pos];
          int offset;

          switch (pos % 5) {
          case 0: 
            offset = 118;
            break;
            
          case 1: 
            offset = 75;
            break;
            
          case 2: 
            offset = 91;
            break;
            
          case 3: 
            offset = 82;
            break;
            
          default:
            offset = 45;
            break;
          }
          chars[pos] = (char) (c ^ offset);
          pos++;
        } while (pos < chars.length);
        decoded[0] = new String(chars).intern();

        chars = "".toCharArray();
        pos = 0;

        do {
          char c = chars[pos];
          int offset;

          switch (pos % 5) {
          case 0: 
            offset = 118;
            break;
          case 1: 
            offset = 75;
            break;
          case 2: 
            offset = 91;
            break;
          case 3: 
            offset = 82;
            break;
          default:
            offset = 45;
            break;
          }
          chars[pos] = (char) (c ^ offset);
          pos++;
        } while (pos < chars.length);
        decoded[1] = new String(chars).intern();
        strings = decoded;
    }

    /**
     * A single shared instance serves all callers, because the comparator keeps no per-instance
     * state.
     */
    public static final Comparator<DataRange> comparator = new DataRangeComparator();

    public int compare(DataRange o1, DataRange o2) {
        if (o1.equals(o2)) return 0;
        else {
            int type1 = rangeType(o1);
            int type2 = rangeType(o2);
            // Ranges of different kinds are ordered by the difference of their codes; for example,
            // codes 0 and 2 give -2, so the first range sorts earlier.
            if (type1 != type2) return type1-type2;
            else switch (type1) {
            case 0:
                return DatatypeComparators.datatypeComparator.compare((Datatype)o1,(Datatype)o2); 
            case 1:
                // Two negations compare by what they negate, so nested negations are unwrapped one
                // level per call until the inner ranges differ in kind or are handled by another
                // case.
                return compare(((DataNot)o1).getDataRange(),((DataNot)o2).getDataRange());
            case 2:
                return DataRangeUtil.compareCollections(((DataOneOf)o1).getLiteralValues(),((DataOneOf)o2).getLiteralValues(),LiteralComparator.comparator);
            // Reached only when the visitor reports a code that none of the cases above handle.
            default: throw new IllegalStateException(strings[1]+type1+strings[0]);
            }
        }
    }

    /**
     * The visitor's Object result is cast to Integer and unboxed into the int kind code that
     * compare switches on.
     */
    protected int rangeType(DataRange range) { return (Integer)range.accept(DataRangeTypeVisitor.visitor); }

}
