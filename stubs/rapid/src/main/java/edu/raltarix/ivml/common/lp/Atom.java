// Stand-in for the Rapid query rewriter (not in this repository, served by no registry): a predicate applied to terms.
package edu.raltarix.ivml.common.lp;

public class Atom {

	private final Predicate predicate;
	private final Tuple arguments;

	public Atom(Predicate predicate, Term... arguments) {
		this.predicate = predicate;
		this.arguments = new Tuple(arguments);
	}

	public Predicate getPredicate() {
		return predicate;
	}

	public Tuple getArguments() {
		return arguments;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Atom && ((Atom) other).predicate.equals(predicate) && ((Atom) other).arguments.equals(arguments);
	}

	@Override
	public int hashCode() {
		return predicate.hashCode() * 31 + arguments.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(predicate.toString()).append('(');
		for (int i = 0; i < arguments.size(); i++) {
			text.append(i > 0 ? "," : "").append(arguments.getTerm(i));
		}
		return text.append(')').toString();
	}
}
