// Stand-in for the SolreVex host core (not in this repository, served by no registry): what a connection test runs on, and whether it was cancelled.
package com.solrevex.connection.util;

public interface TestExecutionContext<T> {

	T getSubject();

	/** Throws java.util.concurrent.CancellationException once the test was cancelled. */
	void checkCancelled();
}
