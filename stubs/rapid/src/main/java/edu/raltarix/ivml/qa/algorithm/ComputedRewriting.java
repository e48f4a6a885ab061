// Stand-in for the Rapid query rewriter (not in this repository, served by no registry): the rewritings of a query, with those subsumed by another one filtered out.
package edu.raltarix.ivml.qa.algorithm;

import java.util.ArrayList;
import java.util.List;

import edu.raltarix.ivml.common.lp.Clause;

public class ComputedRewriting {

	private final List<Clause> filteredRewritings = new ArrayList<Clause>();

	public List<Clause> getFilteredRewritings() {
		return filteredRewritings;
	}
}
