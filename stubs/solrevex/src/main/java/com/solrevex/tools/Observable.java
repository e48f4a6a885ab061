// Stand-in for the SolreVex host core (not in this repository, served by no registry): an object that tells its observers of changes.
package com.solrevex.tools;

public interface Observable<A> {

	void addObserver(Observer<A> observer, boolean onEventDispatchThread);

	void removeObserver(Observer<A> observer);
}
