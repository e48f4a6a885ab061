// Stand-in for the Rapid query rewriter (not in this repository, served by no registry): a Horn clause: a head atom and body atoms.
package edu.raltarix.ivml.common.lp;

public class Clause {

	private final Atom head;
	private final Atom[] body;

	public Clause(Atom head, Atom... body) {
		this.head = head;
		this.body = body;
	}

	public Atom getHead() {
		return head;
	}

	public int bodySize() {
		return body.length;
	}

	public Atom getBodyAtomAt(int index) {
		return body[index];
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Clause && ((Clause) other).head.equals(head)
				&& java.util.Arrays.equals(((Clause) other).body, body);
	}

	@Override
	public int hashCode() {
		return head.hashCode() * 31 + java.util.Arrays.hashCode(body);
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(head.toString()).append(" :- ");
		for (int i = 0; i < body.length; i++) {
			text.append(i > 0 ? ", " : "").append(body[i]);
		}
		return text.toString();
	}
}
