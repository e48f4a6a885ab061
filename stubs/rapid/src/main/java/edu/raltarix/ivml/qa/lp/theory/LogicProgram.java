// Stand-in for the Rapid query rewriter (not in this repository, served by no registry): the clauses of the current theory.
package edu.raltarix.ivml.qa.lp.theory;

import java.util.ArrayList;
import java.util.List;

import edu.raltarix.ivml.common.lp.Clause;

public class LogicProgram {

	private final List<Clause> clauses = new ArrayList<Clause>();

	public List<Clause> getClauses() {
		return clauses;
	}
}
