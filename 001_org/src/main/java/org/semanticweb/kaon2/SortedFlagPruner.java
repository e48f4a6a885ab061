/*
 * Fills a ClauseBuffer with atom indexes of a clause. For an IntegerNode clause it adds every
 * atom; for an ArrayNode or SequenceNode clause it adds the negative atoms found before the first
 * atom whose sort key falls below atom 0's key. The class keeps no state, and INSTANCE is shared.
 */
package org.semanticweb.kaon2;

public class SortedFlagPruner implements FactStore
{
    public static final FactStore INSTANCE = new SortedFlagPruner();

    protected SortedFlagPruner()
    {
    }

    public void apply(final Clause2 clause, final ClauseBuffer buffer){
        boolean derived = ArrayNode.derived;
        // The buffer is cleared first, so it holds only this clause's indexes, and any other
        // clause type leaves it empty.
        buffer.clear();
        if(clause instanceof IntegerNode)
        {
            for(int i = 0; i < clause.getAtomCount(); i++)
            {
                buffer.add(i);
                if(derived)
                    break;
            }
            if(!derived)
                return;
        }

        int nextSigns;
        if((nextSigns = clause.getAtomCount())>0 && (clause instanceof ArrayNode || clause instanceof SequenceNode))
        {
            int thisKey, nextKey;
            thisKey = sortKey(clause.getAtom(0));
            for(int i = 0; i < nextSigns; i++)
            {
                EqualityAtom current = clause.getAtom(i);
                nextKey = sortKey(current);
                // thisKey never changes, so each atom is compared with atom 0's key; with keys 3,
                // 5, 2 only atoms 0 and 1 are examined.
                if(nextKey < thisKey)
                    return;
                boolean sign = current.isPositive();
                if(!sign)
                    buffer.add(i);
                
                if(derived)
                    break;
            }

        }
    }

    /**
     * A right-fixed atom is keyed by the first sub-term of its left side, and any other atom by
     * its left side itself.
     */
    protected final int sortKey(final EqualityAtom atom)
    {
        
        if(atom.isRightFixed())
            return atom.getLeft().copyWithIndex(0).getSortKey();
        else return atom.getLeft().getSortKey();
    }

}
