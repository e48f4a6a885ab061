/*
 * Reads tuples from a cursor over one predicate, filters or joins them, and adds new results to
 * the cursor's table. Afterwards it notifies the cursor's watchers of the rows that were added.
 * execute walks the inner cursor and calls process for each tuple, keeping the largest table index
 * process returns; emitUntil then replays rows from cursor.end+1 up to that index. Each source row
 * that passes the filter or matcher is overwritten with PredicateCursor.sentinel in column 0 of
 * the shared tuple store, so emitUntil skips it. flags[0] is shared with the caller and is set
 * whenever something new is produced.
 */
package org.semanticweb.kaon2;

import java.util.List;

import org.semanticweb.kaon2.api.KAON2Exception;

public class JoinEvaluator implements Evaluator2 {
	final PredicateCursor cursor;
	protected final Controller source;

	/**
	 * The filter applied to tuples.
	 */
	protected final BindingHandler filter;
	
	/**
	 * Set when a new tuple has been added.
	 */
	protected final boolean[] flags;

	/**
	 * The tuple buffer.
	 */
	protected final Object[] buffer;

	/**
	 * The tuple store.
	 */
	protected final ObjectRowTable sequence;
	
	/**
	 * The tuple iterator.
	 */
	protected final OuterWorkerHolder tuple;
	
	/**
	 * The join specifier.
	 */
	protected final JoinSpec rowSource;

	/**
	 * The comparator used to sort the join state.
	 */
	protected final TupleComparator tupleStore;
	
	/**
	 * The index of the cursor's predicate.
	 */
	protected final int firstIndex;

	/**
	 * The index of the pair predicate.
	 */
	protected final int secondIndex;
	
	/**
	 * The join state.
	 */
	protected final ScanSpec joinState;
	
	/**
	 * Looks up the indexer positions of the cursor's predicate and of the pair predicate; when
	 * they are equal, process also applies the pair checks to the cursor's own tuples. buffer is
	 * sized to the tuple width so emitUntil can reuse it for every row.
	 */
	public JoinEvaluator(final PredicateCursor cursor,final Controller source,final QueryContext context,final BindingHandler filter,final JoinSpec rowSource,final TupleComparator tupleStore,List dependencies,final boolean[] flags) throws KAON2Exception {
		int flag=AbstractPredicateLiteral.dummyFlag;
		this.cursor=cursor;
		this.source=source;
		this.filter=filter;
		this.flags=flags;
		this.buffer=new Object[cursor.getTupleWidth()];
		this.sequence=cursor.table.getTupleStore();
		this.rowSource=rowSource;
		this.tupleStore=tupleStore;
		firstIndex=this.rowSource.getIndexer().indexOf(cursor.predicate);
		secondIndex=this.rowSource.getIndexer().indexOf(PairPredicateAtom.pairPredicate);
		joinState=new ScanSpec();
		// Opens a cursor with no bound arguments, using an all-false array sized to the arity. The
		// cast throws ClassCastException if createCursor returns any other cursor type.
		tuple=(OuterWorkerHolder)cursor.createCursor(null,context,new boolean[cursor.predicate.getArity()],(int[][])null);
		if (KAON2Exception.controlFlag!=0)
			AbstractPredicateLiteral.dummyFlag=flag+1;
	}

	/**
	 * last starts at -1 and Math.max keeps it there when process returns only -1 or -2, so
	 * emitUntil runs only after a real table index. The finally block notifies watchers and closes
	 * the cursor even if process throws.
	 */
	public void execute() throws KAON2Exception {
		int last=-1;
		tuple.open();
		try {
			Object[] buffer=tuple.getBuffer();
			do {
				if (tuple.isAfterLast())
					return;
				last=Math.max(last,process(buffer));
				tuple.next();
			} while (AbstractPredicateLiteral.dummyFlag==0);
		}
		finally {
			if (last!=-1)
				emitUntil(last);
			tuple.close();
		}
	}
	
	public void onEvent(EvaluationEvent event) {
		// Events are ignored.
	}

	/**
	 * Returns the table index of a newly added row, -1 when nothing new was added, or -2 when a
	 * pair was handed to the filter. The two trailing slots hold the arguments and an Integer; for
	 * example, with arity 2 and length 4, a null tuple[2] takes the direct path.
	 */
	protected int process(Object[] tuple) {
		int last=tuple.length;
			// Tuples without arguments are filtered and stored directly.
		if (tuple[last-2]==null) {
			if (!this.filter.accept(tuple,last-2))
				return -1;
			this.sequence.set(this.tuple.getCurrentRow(),0,PredicateCursor.sentinel);
				// Skip tuples whose first two values are equal.
			if (firstIndex==secondIndex) {
				Object firstBound=tuple[0];
				Object secondBound=tuple[1];
				if (firstBound==secondBound || firstBound!=null && firstBound.equals(secondBound))
					return -1;
			}
			// addOrGet reports in cursor.conflict[0] whether the row already existed; only rows
			// that were actually new set flags[0].
			int index=this.cursor.table.addOrGet(tuple,this.cursor.conflict);
			if (!this.cursor.conflict[0]) {
				this.flags[0]=true;
				return index;
			}
			else
				if (AbstractPredicateLiteral.dummyFlag==0)
					return -1;
		}
			// Populate a binding environment.
		joinState.reset();
		// last is reused to hold the arity, which is where the two trailing slots begin.
		last=cursor.predicate.getArity();
		joinState.addTuple(firstIndex,tuple,last);
		joinState.setArguments((PredicateArguments)tuple[last],(Integer)tuple[last+1]);
			// Run the matcher.
		if (joinState.match(this.filter)) {
			this.sequence.set(this.tuple.getCurrentRow(),0,PredicateCursor.sentinel);
				// Reject pair assignments whose two arguments are equal.
			for (int e=joinState.size()-1;e>=0;--e) {
				Assignment assignment=joinState.get(e);
				if (assignment.getPredicateIndex()==secondIndex) {
					Object firstBound=assignment.getArgument(0);
					Object secondBound=assignment.getArgument(1);
					if (firstBound==secondBound || firstBound!=null && firstBound.equals(secondBound))
						return -1;
				}
				if (AbstractPredicateLiteral.dummyFlag!=0)
					break;
			}
			// Sorting with the comparator gives the assignments a fixed order before toTuple
			// builds the joined row.
			joinState.sort(this.tupleStore);
			joinState.normalize();
				// Pass the tuples on.
			if (firstIndex==secondIndex && joinState.size()==1) {
			   // A single pair assignment is registered with the filter instead of the table; -2
			   // keeps execute from emitting anything for it.
			   Assignment assignment=joinState.get(0);
			   this.filter.addPair(assignment.getArgument(0),assignment.getArgument(1));
			   this.flags[0]=true;
			   return -2;
			}
			else {
				Object[] join=joinState.toTuple(this.rowSource);
				int index=this.cursor.table.addOrGet(join,this.cursor.conflict);
				if (!this.cursor.conflict[0]) {
					this.flags[0]=true;
					return index;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Copies each row from cursor.end+1 to last inclusive into buffer and calls the watchers from
	 * last to first, skipping sentinel rows. It then moves cursor.end to last. For example, end 4
	 * and last 7 visit rows 5, 6 and 7.
	 */
	protected void emitUntil(int last) {
		int end=last;
		ObjectRowTable sequence=this.cursor.table.getTupleStore();
		Object[] buffer=this.buffer;
		for (int e=this.cursor.end+1;e<=end;e++) {
			sequence.getRow(e,buffer);
			if (buffer[0]!=PredicateCursor.sentinel) {
				for (int s=this.cursor.watchers.length-1;s>=0;s--) {
					this.cursor.watchers[s].onRow(buffer,e);
					if (AbstractPredicateLiteral.dummyFlag!=0)
						break;
				}
			}
			if (AbstractPredicateLiteral.dummyFlag!=0)
				break;
		}
		this.cursor.end=end;
	}

}
