package org.semanticweb.kaon2;

/**
 * Base class for all nodes of the local expression tree.
 */
public abstract class ExpressionBase {

	/** Holds the flags and the owner. */
	protected final TypedFlagRef info;

	/** The start and the end of the value interval. */
	protected final int startIndex;
	protected final int endIndex;

	/** Specifies if the expression is negated. */
	protected final boolean negated;

	public ExpressionBase(TypedFlagRef info, boolean negated, int startIndex,
			int endIndex) {
		this.info = info;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.negated = negated;
	}

	/**
	 * Returns the reference to the flag holder.
	 */
	public final TypedFlagRef getInfo() {
		return info;
	}

	/**
	 * Tells if the expression is negated.
	 * 
	 * @return boolean
	 */
	public final boolean isNegated() {
		return negated;
	}

	/**
	 * Returns the type of expression.
	 * 
	 * @return int
	 */
	public abstract int getKind();

	/**
	 * Returns a copy of this expression for the given index.
	 * 
	 * @param newOwner
	 *            The index for the copied expression.
	 * @return ExpressionBase A copy of this expression.
	 */
	public abstract ExpressionBase copyWithIndex(int newOwner);

	/**
	 * Returns the starting index of the interval.
	 * 
	 * @return int
	 */
	public final int getStartIndex() {
		return startIndex;
	}

	/**
	 * Returns the ending index of the interval.
	 * 
	 * @return int
	 */
	public final int getEndIndex() {
		return endIndex;
	}

	/**
	 * Returns the owner of the expression.
	 * 
	 * @return Expression
	 */
	public final Expression getOwner() {
		return info.target;
	}

	/**
	 * Returns the level stored in the info.
	 * 
	 * @return int
	 */
	public final int getLevel() {
		return info.position;
	}

	/**
	 * Returns the flag stored in the info.
	 * 
	 * @return boolean
	 */
	public final boolean isFlagged() {
		return info.negated;
	}

	/**
	 * Compares the reference to the flags of two expressions.
	 */
	public final boolean isSameInfo(ExpressionBase e) {
		return (this.info == e.info);
	}

	/**
	 * Returns <tt>true</tt> if the expression matches the specified expression.
	 * 
	 * @param e
	 *            The expression the method is checking against.
	 * @return <tt>true</tt> if the specified expression is matching,
	 *         <tt>false</tt> otherwise.
	 */
	public abstract boolean matches(ExpressionBase e);

	/**
	 * Appends the expression to the provided string buffer <code>sb</code>.
	 * 
	 * @param sb
	 * @param matchAtoms
	 */
	public abstract void appendTo(StringBuffer sb, boolean matchAtoms);

	/**
	 * Similar to the above <code>appendTo()</code> method, with respect to
	 * the <code>previousOwner</code>.
	 * 
	 * @param sb
	 * @param matchAtoms
	 * @param previousOwner
	 */
	public abstract void appendToContext(StringBuffer sb, boolean matchAtoms,
			AxiomIndex previousOwner);

	/**
	 * Returns a string representation of the expression.
	 * 
	 * @return java.lang.String
	 */
	public abstract String toText(AxiomIndex previousOwner);
}
