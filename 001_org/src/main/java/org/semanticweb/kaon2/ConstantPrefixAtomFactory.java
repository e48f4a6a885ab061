/*
 * Builds a predicate for a list of argument terms by inserting, in front of the arguments, a
 * constant whose name is the suffix framed by two fixed strings. Those two strings are computed
 * once when the class loads, each by XORing its characters with a key that repeats every five
 * positions. createPredicate changes the caller's list in place and returns an ifTrue predicate
 * whose arity is the list's new length, so the arity counts the inserted constant.
 */
package org.semanticweb.kaon2;

import java.util.List;

import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Term;

/**
 * Creates predicates by putting a constant term, built around the suffix, in front of the original arguments.
 */
public class ConstantPrefixAtomFactory implements PredicateFactory {
    /**
     * Returned unchanged by getName as this factory's name.
     */
    protected final String identifier;
    protected final String suffix;
    /**
     * Filled once during class loading: entry 1 is written before the suffix and entry 0 after it
     * in the constant's name.
     */
    private static String[] strings;

    static {
        // Both entries are built in this local array and assigned to the static field only after
        // each has been set.
        final String[] strings = new String[2];
        int offset = 0;
        char[] chars = ""
                .toCharArray();
        // each character is XORed with a key that cycles every five positions
        do {
            char d;
            switch (offset % 5) {
                case 0:
                    d = 71;
                    break;
                case 1:
                    d = 114;
                    break;
                case 2:
                    d = 8;
                    break;
                case 3:
                    d = 101;
                    break;
                default:
                    d = 57;
                    break;
            }
            chars[offset] = (char) (chars[offset] ^ d);
            offset++;
        } while (offset < chars.length);
        // intern returns the pooled canonical String instance for these characters.
        strings[0] = new String(chars).intern();
        offset = 0;
        chars = "".toCharArray();
        do {
            char d;
            switch (offset % 5) {
                case 0:
                    d = 71;
                    break;
                case 1:
                    d = 114;
                    break;
                case 2:
                    d = 8;
                    break;
                case 3:
                    d = 101;
                    break;
                default:
                    d = 57;
                    break;
            }
            chars[offset] = (char) (chars[offset] ^ d);
            offset++;
        } while (offset < chars.length);
        strings[1] = new String(chars).intern();
        ConstantPrefixAtomFactory.strings = strings;
    }

    public ConstantPrefixAtomFactory(final String identifier,
            final String suffix) {
        this.identifier = identifier;
        this.suffix = suffix;
    }

    public String getName() {
        return identifier;
    }

    /**
     * The caller's list must accept insertion at index 0 and comes back one element longer. For
     * example, arguments [x, y] become [c, x, y], where c is the constant, and the predicate gets
     * arity 3.
     */
    public Predicate createPredicate(final List<Term> arguments) {
        arguments.add(
                0,
                KAON2Manager.factory().constant(
                        strings[1] + suffix + strings[0]));
        return KAON2Manager.factory().ifTrue(arguments.size());
    }
}
