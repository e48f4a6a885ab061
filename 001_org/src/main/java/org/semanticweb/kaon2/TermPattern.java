/*
 * An immutable pattern, made of a kind, two objects and two indexes, that wraps an expression
 * through AxiomIndex.compose. Kind 1 composes one index in each direction. Any other kind composes
 * both indexes going forward and leaves the expression unchanged going backward. equals and
 * hashCode use only the kind and the two indexes and ignore the first and second objects.
 */
package org.semanticweb.kaon2;

public class TermPattern {
    
    protected final int kind;
    protected final Object first;
    protected final Object second;
    
    protected final int firstIndex;
    protected final int secondIndex;

    public TermPattern( int kind,
                        Object first,
                        Object second,
                        int firstIndex,
                        int secondIndex ) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.firstIndex = firstIndex;
        this.secondIndex = secondIndex;
    }
    
    public int getFirstIndex() {
        return firstIndex;
    }
    
    public int getSecondIndex() {
        return secondIndex;
    }
    
    public int getKind() {
        return kind;
    }
    
    /**
     * Example: kind 1 with firstIndex 4 gives compose(true,4,expr). Kind 2 with indexes 4 and 7
     * gives compose(true,4,compose(true,7,expr)), so the second index is applied first, on the
     * inside.
     */
    public ExpressionBase applyForward( AxiomIndex factory,
                                        ExpressionBase expr ) {
        if ( kind == 1 )
            return factory.compose( true,
                                    firstIndex,
                                    expr );
        else return factory.compose( true,
                                     firstIndex,
                                     factory.compose( true,
                                                      secondIndex,
                                                      expr ) );
    }
    
    /**
     * Kind 1 wraps expr with secondIndex. Every other kind returns expr itself.
     */
    public ExpressionBase applyBackward( AxiomIndex factory,
                                         ExpressionBase expr ) {
        if ( kind == 1 )
            return factory.compose( true,
                                    secondIndex,
                                    expr );
        else return expr;
    }
    
    public String toString() {
        // Calls toString on first and second, so both must be non-null here.
        return strings[0] + kind +
                "<" + first.toString() +
                "," + second.toString() + strings[1];
    }
    
    public boolean equals( Object o ) {
        if ( this == o )
            return true;
        if ( !( o instanceof TermPattern ) )
            return false;
        TermPattern other = (TermPattern) o;
        return kind == other.kind &&
               firstIndex == other.firstIndex &&
               secondIndex == other.secondIndex;
    }
    
    public int hashCode() {
        // This sum agrees with equals, but patterns that differ only in how the indexes are split,
        // such as (1,2) and (2,1), collide.
        return kind + firstIndex + secondIndex;
    }
    
    /**
     * Set by the static block below when the class loads, before any toString call can read it.
     */
    private static String[] strings;
    
    // the strings are stored XOR-encoded and decoded once on class load
    static {
        String[] decoded = { "", "" };
        for ( int n = 0; n < decoded.length; ++n ) {
            char[] chars = decoded[n].toCharArray();
            for ( int i = 0; i < chars.length; ++i ) {
                // Each character is XORed with a key picked by its position modulo five, and the
                // result is interned.
                switch ( i % 5 ) {
                    case 0: chars[i] ^= 107; break;
                    case 1: chars[i] ^= 82; break;
                    case 2: chars[i] ^= 87; break;
                    case 3: chars[i] ^= 3; break;
                    default: chars[i] ^= 58; break;
                }
            }
            decoded[n] = new String( chars ).intern();
        }
        strings = decoded;
    }
    
}
