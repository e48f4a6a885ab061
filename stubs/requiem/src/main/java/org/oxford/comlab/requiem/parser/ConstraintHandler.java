// Stand-in for the REQUIEM query rewriter (not in this repository, served by no registry): receives the negative constraints (clauses without head) the parser finds.
package org.oxford.comlab.requiem.parser;

import org.oxford.comlab.requiem.rewriter.Term;

public interface ConstraintHandler {

	void handleConstraint(Term[] body);
}
