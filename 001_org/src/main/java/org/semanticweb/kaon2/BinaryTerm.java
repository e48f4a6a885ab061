package org.semanticweb.kaon2;

/**
 * Generic binary term. 
 */
public class BinaryTerm extends FunctionTerm {

    /** Left subterm.  */
    protected final ExpressionBase left;

    /** Right subterm. */
    protected final ExpressionBase right;

    /** Creates a binary term. */
    public BinaryTerm(TypedFlagRef info, boolean negated, int startIndex,
            ExpressionBase left, ExpressionBase right) {
        super(info, negated, startIndex,
            Math.max(startIndex, Math.max(left.getEndIndex(), right.getEndIndex())));
        this.left = left;
        this.right = right;
    }

    /** Returns the kind of a binary term. */
    @Override
    public int getKind() {
        return 2;
    }

    /** Returns the subterm at the given position. */
    @Override
    public ExpressionBase copyWithIndex(int index) {
        switch (index) {
            case 0:
                return left;
            case 1:
                return right;
            default:
                throw new ArrayIndexOutOfBoundsException(index);
        }
    }

    /** Is the term the same. */
    @Override
    public boolean matches(ExpressionBase p) {
        if (this == p)
            return true;
        if (p instanceof BinaryTerm) {
            BinaryTerm r = (BinaryTerm) p;
            return info == r.info && negated == r.negated && left.matches(r.left) && right.matches(r.right);
        }
        return false;
    }

}
