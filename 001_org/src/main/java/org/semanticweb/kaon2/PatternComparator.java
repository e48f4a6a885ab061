/*
 * Recursive ordering of ExpressionBase terms, shared through INSTANCE. compare settles identical
 * terms and variables first, then orders by getEndIndex, and on a tie calls compareSameDepth,
 * which chooses a helper according to getStartIndex. The helpers compare a term with the sub-terms
 * returned by copyWithIndex and recurse back into compare. The only results are GREATER, EQUAL and
 * NOT_GREATER.
 */
package org.semanticweb.kaon2;

public class PatternComparator
{
    public static final PatternComparator INSTANCE;

    protected PatternComparator()
    {
    }

    public final Order compare(final ExpressionBase p1, final ExpressionBase p2){
        if(p1.isSameInfo(p2))
            return Order.EQUAL;
        // A variable on the right is beaten by any non-flagged left term; a flagged left term is
        // not greater.
        if(p2 instanceof VariableTerm){
            if(!p1.isFlagged())
                return Order.GREATER;
            else
                return Order.NOT_GREATER;
        }
        // A variable on the left is never greater than a non-variable.
        if(p1 instanceof VariableTerm){
            return Order.NOT_GREATER;
        }
        // End index is the first key: the larger end index wins outright.
        final int p1s=p1.getEndIndex();
        final int p2s=p2.getEndIndex();
        if(p1s > p2s)
            return Order.GREATER;
        if(p1s < p2s)
            return Order.NOT_GREATER;
        return compareSameDepth(p1, p2);
    }

    /**
     * Called when the end indexes are equal. A larger start index in p1 means p1 must beat every
     * sub-term of p2, and a smaller one means one of p1's sub-terms must reach p2. With equal
     * start indexes, identical leading sub-terms are skipped, and the first differing pair picks
     * which test continues from the next index.
     */
    protected final Order compareSameDepth(final ExpressionBase p1, final ExpressionBase p2){
        if(p1.getStartIndex() > p2.getStartIndex())
            return compareAgainstAllFrom(0, p1, p2);
        if(p1.getStartIndex() == p2.getStartIndex()){
            for(int i = 0,length=p1.getKind(); i < length; i++){
                ExpressionBase p1o = p1.copyWithIndex(i);
                ExpressionBase p2o = p2.copyWithIndex(i);
                if(p1o.isSameInfo(p2o)){
                    if(Clause2.breakFlag)
                        break;
                    continue;
                }
                if(compare(p1o, p2o) == Order.GREATER)
                    return compareAgainstAllFrom(i + 1, p1, p2);
                else
                    return compareAnyFrom(i + 1, p1, p2);
            }
            
            // Reached only when every sub-term pair matched even though compare found p1 and p2
            // not the same.
            throw new IllegalStateException(message);
        }else{
            return compareAnyFrom(0, p1, p2);
        }
    }

    /**
     * GREATER only when pattern1 beats every sub-term of pattern2 from index on; with index 1 and
     * kind 3, sub-terms 1 and 2 are checked, and an empty range gives GREATER.
     */
    protected final Order compareAgainstAllFrom(final int index, final ExpressionBase pattern1, final ExpressionBase pattern2){
        for(int i = index,length=pattern2.getKind(); i < length; i++)
        {
            if(compare(pattern1, pattern2.copyWithIndex(i)) != Order.GREATER)
                return Order.NOT_GREATER;
            if(Clause2.breakFlag)
                break;
        }

        return Order.GREATER;
    }

    /**
     * GREATER as soon as one sub-term of pattern1 from index on is greater than or equal to
     * pattern2; an empty range gives NOT_GREATER.
     */
    protected final Order compareAnyFrom(final int index, final ExpressionBase pattern1, final ExpressionBase pattern2){
        for(int i = index,length=pattern1.getKind(); i < length; i++){
            Order o = compare(pattern1.copyWithIndex(i), pattern2);
            if(o == Order.GREATER || o == Order.EQUAL)
                return Order.GREATER;
            if(Clause2.breakFlag)
                break;
        }

        return Order.NOT_GREATER;
    }
    private static String message;

    static {
        // XOR-decodes the embedded message with a five-value repeating key
        final char chars[] = "".toCharArray();
        int i = 0;
        do{
            final int mod = i % 5;
            final int key = mod == 0 ? 58 : mod == 1 ? 127 : mod == 2 ? 40 : mod == 3 ? 4 : 84;
            chars[i] = (char)(chars[i] ^ key);
            i++;
        }while(i < chars.length);
        message = new String(chars).intern();
        // INSTANCE is set in the same static block, after message.
        INSTANCE = new PatternComparator();
    }
}
