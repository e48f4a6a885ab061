// Stand-in for the SolreVex host core (not in this repository, served by no registry): keeps the observers and tells them of a change (the stand-in on the calling thread).
package com.solrevex.tools;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbstractObservable<A> implements Observable<A> {

	private final transient List<Observer<A>> observers = new CopyOnWriteArrayList<>();

	@Override
	public void addObserver(Observer<A> observer, boolean onEventDispatchThread) {
		observers.add(observer);
	}

	@Override
	public void removeObserver(Observer<A> observer) {
		observers.remove(observer);
	}

	protected void fireUpdate(A argument) {
		for (Observer<A> observer : observers) {
			observer.update(this, argument);
		}
	}
}
