/*
 * Represents a predicate node whose only state is a single assigned flag, optionally tied to a
 * parent binding. copyTo makes a child that points back to this node and registers it in the
 * target registry under the same predicate. tryVisit marks the node as assigned unless the parent
 * is already assigned, and getFlags and isSpecial expose that flag. The atom hooks copy or combine
 * the flag from other bindings. The evaluator does nothing, and the cursor type depends on whether
 * a listener is given.
 */
package org.semanticweb.kaon2;

import java.util.List;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.Predicate;

public class PredicateBinding extends AbstractPredicateLiteral {
	protected final PredicateBinding parent;
	protected boolean assigned;

    protected static final Object[] emptyObjects=new Object[0];
    protected static final boolean[] emptyFlags=new boolean[0];

	public PredicateBinding(Predicate predicate,PredicateRegistry program,PredicateBinding parent) {
		super(predicate, program);
		this.parent=parent;
		this.assigned=false;
	}

	@Override
	public AbstractPredicateLiteral copyTo(PredicateRegistry program) {
        PredicateBinding node=new PredicateBinding(predicate, program, this);
		// The copy replaces any node already mapped to this predicate in the target registry.
		program.nodes.put(predicate,node);
		return node;
	}

	public boolean isComplete() {
		return false;
	}

	public MetadataCursor createCursor(ChangeListener iterated,QueryContext bindings,boolean[] elementFlags,int[][] keys) throws KAON2Exception {
		if (iterated==null)
			return new AbstractRelationNode(this);
		else
			return new NotifyingNode2(this,iterated);
	}

	/**
	 * Returns true only on a repeat visit while the parent is unassigned. For a fresh node, the
	 * first call sets the flag and returns false, and the second returns true. If the parent is
	 * assigned, it returns false and leaves the flag unchanged.
	 */
	public boolean tryVisit(Object[] tuple) {
		if (parent!=null && parent.assigned)
			return false;
		boolean oldAssigned=assigned;
		assigned=true;
		return oldAssigned;
	}

	@Override
	public int getFlags() {
		return assigned ? 1 : 0;
	}

	@Override
	public boolean isSpecial() {
		return !assigned;
	}

	@Override
	public void reset() {
		assigned=false;
	}

	@Override
	public void addAtom(AbstractPredicateLiteral to) {
		// The argument must be a PredicateBinding; any other literal type throws
		// ClassCastException here and in the other atom hooks.
		PredicateBinding node=(PredicateBinding)to;
		assigned=node.assigned;
	}

	@Override
	public void removeAtom(AbstractPredicateLiteral from) {
		PredicateBinding node=(PredicateBinding)from;
		// This only ever sets the flag: an assigned atom marks this node, and an unassigned one
		// leaves it as it was.
		if (node.assigned) assigned=true;
	}

	@Override
	public void replaceAtom(AbstractPredicateLiteral from) {
		assigned=false;
	}

	@Override
	public void mergeAtom(AbstractPredicateLiteral from) {
		PredicateBinding node=(PredicateBinding)from;
		assigned=node.assigned;
	}

	@Override
	public void swapAtoms(AbstractPredicateLiteral firstAtom,AbstractPredicateLiteral secondAtom) {
		PredicateBinding firstNode=(PredicateBinding)firstAtom;
		PredicateBinding secondNode=(PredicateBinding)secondAtom;
		// The result is assigned only for assigned/unassigned. For example, true with false gives
		// true, and true with true gives false.
		assigned=firstNode.assigned && !secondNode.assigned;
	}

	@Override
	public void clearAtoms() {
		assigned=false;
	}

	@Override
	public LiteralEvaluator createEvaluator(Controller connection, QueryContext bindings, BindingHandler handler, JoinSpec spec, TupleComparator comparator,List<Object> atoms,boolean[] flags) {
        return NoOpEvaluator.INSTANCE;
	}

}
