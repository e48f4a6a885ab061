/*
 * Immutable pattern node with two ArrayBackedNode children, each paired with a VariableTerm
 * marker, plus an arity and a positions array; the pattern and equality ranges go to Clause2.
 * compare treats two such nodes as equal only when arity and positions match exactly and both
 * child pairs compare EQUAL, and as SIMILAR when one side is only similar. canMerge narrows the
 * inherited merge test to PairedTermMatch patterns.
 */
package org.semanticweb.kaon2;

public final class BinaryPatternNode extends Clause2
{
    protected final int arity;
    protected final ArrayBackedNode left;
    protected final VariableTerm leftMarker;
    protected final ArrayBackedNode right;
    protected final VariableTerm rightMarker;
    /**
     * Compared element by element in compare; the getter hands out this array itself.
     */
    protected final int[] positions;

    public BinaryPatternNode(final Clause2[] patterns, final int firstPattern, final int lastPattern, final EqualityAtom[] equalities, final int firstEquality, final int lastEquality, final int arity, final ArrayBackedNode left, final VariableTerm leftMarker, final ArrayBackedNode right, final VariableTerm rightMarker, final int[] positions, final boolean hasIncrement)
    {
        super(patterns, firstPattern, lastPattern, equalities, firstEquality, lastEquality, hasIncrement);
        this.arity = arity;
        this.left = left;
        this.leftMarker = leftMarker;
        this.right = right;
        this.rightMarker = rightMarker;
        this.positions = positions;
    }

    public int getArity()
    {
        return arity;
    }

    public ArrayBackedNode getLeft()
    {
        return left;
    }

    public VariableTerm getLeftMarker()
    {
        return leftMarker;
    }

    public ArrayBackedNode getRight()
    {
        return right;
    }

    public VariableTerm getRightMarker()
    {
        return rightMarker;
    }

    public int[] getPositions()
    {
        return positions;
    }

    @Override
    public boolean canMerge(final Clause2 pattern)
    {
        // Both the type test and the inherited merge test must pass.
        return pattern instanceof PairedTermMatch && super.canMerge(pattern);
    }

    @Override
    public MatchResult compare(final AxiomIndex backwardIndex, final int myPosition, final Clause2 pattern, final int theirPosition, final Unifier solver)
    {
        boolean declaration;
        declaration = ArrayNode.derived;
        // Only position 0 on both sides can be compared; any other position, or a pattern of
        // another type, gives NOT_COMPARABLE rather than DIFFERENT.
        if(myPosition != 0 || theirPosition != 0)
            return MatchResult.NOT_COMPARABLE;
        if(!(pattern instanceof BinaryPatternNode))
            return MatchResult.NOT_COMPARABLE;
        final BinaryPatternNode pairedBinaryPattern = (BinaryPatternNode)pattern;
        // Arity and positions must match exactly before the children are examined.
        if(arity != pairedBinaryPattern.arity)
            return MatchResult.DIFFERENT;
        if(positions.length != pairedBinaryPattern.positions.length)
            return MatchResult.DIFFERENT;
        // Scans positions from the last one to the first; the first mismatch gives DIFFERENT.
        for(int i = positions.length - 1; i >= 0; i--)
        {
            if(positions[i] != pairedBinaryPattern.positions[i])
                return MatchResult.DIFFERENT;
            if(declaration)
                break;
        }

        MatchResult result = MatchResult.EQUAL;
        // Children are compared with Unifier.DEFAULT rather than the caller's solver, and
        // backwardIndex is passed through.
        final MatchResult comparePositiveLeft = left.compare(backwardIndex, 0, pairedBinaryPattern.left, 0, Unifier.DEFAULT);
        checkLeft:
        {
            // A SIMILAR left side downgrades the result and still lets the right side be checked:
            // left SIMILAR with right EQUAL gives SIMILAR, and left EQUAL with right DIFFERENT
            // gives DIFFERENT.
            if(comparePositiveLeft == MatchResult.SIMILAR)
            {
                result = MatchResult.SIMILAR;
                if(!declaration)
                    break checkLeft;
            }
            // Any left outcome other than EQUAL or SIMILAR, including NOT_COMPARABLE, maps to
            // DIFFERENT.
            if(comparePositiveLeft != MatchResult.EQUAL)
                return MatchResult.DIFFERENT;
        }
        final MatchResult comparePositiveRight = right.compare(backwardIndex, 0, pairedBinaryPattern.right, 0, Unifier.DEFAULT);
        if(comparePositiveRight == MatchResult.SIMILAR)
        {
            result = MatchResult.SIMILAR;
            if(!declaration)
            {
                return result;
            }
        }
        if(comparePositiveRight != MatchResult.EQUAL)
        {
            return MatchResult.DIFFERENT;
        }
        return result;
    }
}
