// Stand-in for the SolreVex host core (not in this repository, served by no registry): told when an observed object changes.
package com.solrevex.tools;

public interface Observer<A> {

	void update(Observable<A> observable, A argument);
}
