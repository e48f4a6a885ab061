// Stand-in for the SolreVex host core (not in this repository, served by no registry): a fix offered for a setup problem.
package com.solrevex.operator.ports.quickfix;

public interface QuickFix {

	String toString();
}
