package org.semanticweb.kaon2;

import java.util.Comparator;

import org.semanticweb.kaon2.api.logic.Constant;
import org.semanticweb.kaon2.api.owl.elements.Individual;

/**
 * A comparator that compares two tuples.
 *
 */
public class TupleComparator implements Comparator<ValueTuple> {
	/**
     * Compare two tuples by their arity and then by the values of their arguments.
     * 
     * @param t1 tuple #1
     * @param t2 tuple #2
     * @return a negative number, zero or a positive number if t1 is less than, equal to or greater than t2
     */
    public int compare(ValueTuple t1, ValueTuple t2) {
		int diff = t1.getArity()-t2.getArity();
		if (diff!=0) return diff;

        for (int i=0,s=t1.size();i<s;++i) {
	        int ret=compareValues(t1.get(i),t2.get(i));
	        if (ret!=0)
		        return ret;
	        if (PredicateArguments.breaker)
	        	break;
        }
        return 0;
    }
    
    /**
     * Comparison of two values of predicate arguments 
     * @param t1 the first value of the predicate argument
     * @param t2 the second value of the predicate argument
     * @return a negative number, zero or a positive number if t1 is less than, equal to or greater than t2
     */
    protected int compareValues(Object t1, Object t2) {
		int diff = Integer.compare(t1.hashCode(), t2.hashCode());
		if (diff!=0) return diff;

		boolean t1i = t1 instanceof Individual;
		boolean t2i = t2 instanceof Individual;

		if (t1i)
			if (t2i)
				return ((Individual)t1).getURI().compareTo(((Individual)t2).getURI());
			else
				return -1;
		else if (t2i)
			return 1;

		boolean t1constant = t1 instanceof Constant;
		boolean t2constant = t2 instanceof Constant;

		if (t1constant)
			if (t2constant)
				return compareObjects(((Constant)t1).getValue(),((Constant)t2).getValue());
			else
				return -1;
		else if (t2constant)
			return 1;

        return compareObjects(t1,t2);
    }

    protected int compareObjects(Object v1, Object v2) {
        return ((Comparable)Casts.cast(v1)).compareTo(v2);
    }
	/**
	 * Compare two rows of object row tables, first by the index of their predicate arguments and then by their values.
	 * @param  row1p predicate arguments of the first row
	 * @param  row1id the id of the first row
	 * @param  row2p predicate arguments of the second row
	 * @param  row2id the id of the second row
	 * @return a negative number, zero or a positive number if the first row is less than, equal to or greater than the second row
	 */
	public int compareRows(PredicateArguments row1p,int row1id,PredicateArguments row2p,int row2id) {
		int diff = row1p.getIndex()-row2p.getIndex();
		if (diff!=0) return diff;

		ObjectRowTable table1 = row1p.getTable();
		ObjectRowTable table2 = row2p.getTable();

		int row1index = table1.rowOffset(row1id);
		int row2index = table2.rowOffset(row2id);

		for (int i=0,s=row1p.getPredicate().getArity();i<s;++i) {
			int ret=compareValues(table1.getFlat(row1index,i),table2.getFlat(row2index,i));
			if (ret!=0)
				return ret;
			if (PredicateArguments.breaker)
				break;
		}
		return 0;
	}
}
