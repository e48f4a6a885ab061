// Stand-in for the SolreVex host core (not in this repository, served by no registry): the asserters by the class they check.
package com.solrevex.test_utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AsserterRegistry {

	private final List<Asserter> asserters = new CopyOnWriteArrayList<>();

	public void registerAsserter(Asserter asserter) {
		asserters.add(asserter);
	}

	/** The asserter for the class or its nearest registered superclass, or null. */
	public Asserter getAsserterForClass(Class<?> type) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Asserter asserter : asserters) {
				if (asserter.getAssertable() == c) {
					return asserter;
				}
			}
		}
		return null;
	}
}
