package org.semanticweb.kaon2;

import java.util.List;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.Predicate;

/**
 * Predicate extension storing tuples in a hash table with several key
 * indexes. Copies created for other registries share the storage.
 */
public class PredicateCursor extends AbstractPredicateLiteral {
	/**
	 * Shared marker object.
	 */
	final static protected Object sentinel = new Object();

	/**
	 * Selects the enumeration strategy in createEnumerator.
	 */
	protected final boolean backward;

	/**
	 * Hash table of the stored tuples.
	 */
	protected final TupleHashTable table;

	/** Indexes over the stored tuples. */
	protected final KeyIndex[] watchers;

	/*
	 * Indices to the start and the end of the current row interval.
	 */
	protected int start;
	protected int end;

	/** Receives whether an added tuple was already stored. */
	final boolean[] conflict;

	public PredicateCursor(Predicate predicate,
			PredicateRegistry registry, boolean backward) {
		super(predicate, registry);
		this.backward = backward;
		this.conflict = new boolean[1];
		ObjectRowTable storage = new ObjectRowTable(this.getTotalArity());
		table = new TupleHashTable(storage);
		watchers = createWatchers(this.predicate.getArity());
		this.start = 0;
		this.end = -1;
	}

	/**
	 * Initializes a copy of the given instance for another registry.
	 * 
	 * @param original
	 *            The instance to copy.
	 * @param registry
	 *            The registry of the copy.
	 */
	protected PredicateCursor(PredicateCursor original,
			PredicateRegistry registry) {
		super(original.getPredicate(), registry);
		this.backward = original.backward;
		this.conflict = new boolean[1];
		/* Share the tuple storage with all clones. */
		table = original.table;
		watchers = original.watchers;
		this.start = 0;
		this.end = -1;
		arguments.literals.put(predicate, this);
	}

	@Override
	public AbstractPredicateLiteral withArguments(
			PredicateRegistry registry) {
		return new PredicateCursor(this, registry);
	}

	public boolean isBackward() {
		return (backward);
	}

	public MetadataCursor createCursor(ChangeListener listener,
			QueryContext context, boolean[] booleans, int[][] ints)
			throws KAON2Exception {
		if (listener == null) {
			return new OuterWorkerHolder(this, booleans, ints);
		} else {
			return new ListenerCursor(this, listener, booleans,
					ints);
		}
	}

	/**
	 * Adds the tuple <code>values</code> to the stored tuples if it was not
	 * present.
	 * 
	 * @param values
	 *            The tuple to add.
	 * @return Whether the tuple was already stored.
	 */
	public boolean assign(Object[] values) {
		final int row = table.addOrGet(values, this.conflict);
		if (!this.conflict[0]) {
			/*
			 * Tuple was not already in table, so end gets row.
			 */
			this.end = Math.max(row, this.end);
			for (int idx = this.watchers.length - 1; idx >= 0; --idx) {
				this.watchers[idx].add(values, row);
				if (dummyFlag != 0)
					break;
			}
		}
		return (this.conflict[0]);
	}

	/**
	 * Returns the number of rows in the current interval.
	 * 
	 * @return int
	 */
	@Override
	public int getFlags() {
		return (this.end - this.start + 1);
	}

	/**
	 * Returns whether the current interval is empty, i.e.
	 * <code>(start > end)</code>.
	 * 
	 * @return boolean
	 */
	@Override
	public boolean isSpecial() {
		return (this.start > this.end);
	}

	/**
	 * Resets the contents of the extension.
	 */
	@Override
	public void reset() {
		this.table.clear();
		for (int idx = this.watchers.length - 1; idx >= 0; --idx) {
			this.watchers[idx].clear();
			if (dummyFlag != 0)
				break;
		}
		this.start = 0;
		this.end = -1;
	}

	/**
	 * Takes over the end index of the given literal.
	 * 
	 * @param atom
	 *            The cursor whose end index is taken over.
	 */
	@Override
	public void addAtom(AbstractPredicateLiteral atom) {
		this.end = ((PredicateCursor) atom).end;
	}
	
	@Override
	public void removeAtom(AbstractPredicateLiteral atom) {
		this.end = ((PredicateCursor) atom).end;
	}

	/**
	 * Takes over the end index of the given literal and starts the interval
	 * right after it.
	 * 
	 * @param atom
	 *            The cursor whose end index is taken over.
	 */
	@Override
	public void replaceAtom(AbstractPredicateLiteral atom) {
		this.end = ((PredicateCursor) atom).end;
		this.start = this.end + 1;
	}

	/**
	 * Takes over both interval bounds of the given literal.
	 * 
	 * @param atom
	 *            The cursor whose interval is taken over.
	 */
	@Override
	public void mergeAtom(AbstractPredicateLiteral atom) {
		this.start = ((PredicateCursor) atom).start;
		this.end = ((PredicateCursor) atom).end;
	}

	/**
	 * Starts the interval after the end of <code>updatedAtom</code> and ends
	 * it at the end of <code>previousAtom</code>.
	 * 
	 * @param previousAtom
	 *            The cursor giving the new end.
	 * @param updatedAtom
	 *            The cursor whose end precedes the new start.
	 */
	@Override
	public void swapAtoms(AbstractPredicateLiteral previousAtom,
			AbstractPredicateLiteral updatedAtom) {
		PredicateCursor reference = (PredicateCursor) previousAtom;
		this.start = ((PredicateCursor) updatedAtom).end + 1;
		this.end = reference.end;
	}

	/**
	 * Selects an empty interval at the beginning of the tuple store.
	 */
	@Override
	public void clearAtoms() {
		this.start = 0;
		this.end = -1;
	}

	/**
	 * Chooses a specific strategy for evaluating the literal, depending on
	 * {@link #backward} and the predicate, and returns the enumerator.
	 * 
	 * @return Evaluator2 An enumerator for this literal.
	 */
	@Override
	public Evaluator2 createEnumerator(Controller controller,
			QueryContext context, BindingHandler callback, JoinSpec specs,
			TupleComparator comparator, List<Object> cachedSubstitution,
			boolean usable[]) throws KAON2Exception {
		if (backward)
			return new JoinEvaluator(this, controller, context,
					callback, specs, comparator, cachedSubstitution,
					usable);
		else if (PairPredicateAtom.pairPredicate.equals(this.predicate))
			return new PairPredicateEvaluator(this, controller, context, callback,
					cachedSubstitution, usable);
		else
			return new RuleInstantiator(this, controller,
					context, callback, cachedSubstitution, usable);
	}

	/**
	 * Builds the key indexes for the given arity.
	 * 
	 * @param positions
	 *            The number of positions.
	 * @return The new array of indexes.
	 */
	protected KeyIndex[] createWatchers(int positions) {
		ObjectRowTable table = this.table.getTupleStore();
		switch (positions) {
		case 1:
			return (new KeyIndex[] { new KeyIndex(table,
					new int[] { 0 }) });
		case 2:
			return (new KeyIndex[] {
					new KeyIndex(table, new int[] { 0, 1 }),
					new KeyIndex(table, new int[] { 1 }) });
		case 3:
			return (new KeyIndex[] {
					new KeyIndex(table, new int[] { 0, 1, 2 }),
					new KeyIndex(table, new int[] { 0, 2 }),
					new KeyIndex(table, new int[] { 2, 1 }) });
		default:
			KeyIndex[] watchers = new KeyIndex[positions];
			for (int pos = 0; pos < watchers.length; ++pos) {
				watchers[pos] = new KeyIndex(table,
						new int[] { pos });
				if (dummyFlag != 0)
					break;
			}
			return (watchers);
		}
	}

	/**
	 * Convenience method that tests two potentially <code>null</code> object
	 * values for equality.
	 * 
	 * @param a
	 *            One of the compared instances.
	 * @param b
	 *            The other compared instance.
	 * @return <code>true</code> if and only if <code>a</code> and
	 *         <code>b</code> are both <code>null</code> or equal.
	 */
	protected static boolean equalsSafe(Object a, Object b) {
		return (a == b || a != null && a.equals(b));
	}
}
