package org.semanticweb.kaon2;

/**
 * Represents a variable occurring in a rule.
 */
public class VariableTerm extends ExpressionBase {

    /**
     * The index of this variable.
     */
    protected final int index;
    
    /**
     * Constructs a new variable occurrence with the specified information.
     *
     * @param info the information for this term.
     * @param index the index of the variable.
     */
    public VariableTerm(final EntryInfo info, final int index) {
        super(info, true, -1, -1);
        this.index=index;
    }
    
    /**
     * Returns the index of the variable occurrence.
     *
     * @return the index of the variable occurrence.
     */
    public final int getIndex() {
        return index;
    }
    
    @Override
    public int getKind() {
        return 0;
    }
    
    @Override
    public ExpressionBase copyWithIndex(final int argument) {
        throw new ArrayIndexOutOfBoundsException(strings);
    }
    
    @Override
    public boolean matches(final ExpressionBase term) {
        return this==term;
    }
    
    @Override
    public void appendTo(final StringBuffer buffer, final boolean negated) {
        buffer.append('X');
        buffer.append(index);
    }

    /**
     * The method is identical to {@link #appendTo(StringBuffer, boolean)}.
     */
    @Override
    public void appendToContext(final StringBuffer buffer, final boolean external, final AxiomIndex context) {
        appendTo(buffer, external);
    }
    
    /**
     * @return the textual representation of this object.
     */
    @Override
    public String toText(final AxiomIndex context) {
        return this.toString();
    }
    
    @Override
    public String toString() {
        return ""+index;
    }
    private static String strings;
    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 70;
                break;
            case 1:
                key = 117;
                break;
            case 2:
                key = 96;
                break;
            case 3:
                key = 34;
                break;
            default:
                key = 89;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        strings = new String(chars).intern();
    }
}
