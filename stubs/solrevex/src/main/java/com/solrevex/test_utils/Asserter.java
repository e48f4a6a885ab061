// Stand-in for the SolreVex host core (not in this repository, served by no registry): an equality check for one result class, used by the host's tests.
package com.solrevex.test_utils;

public interface Asserter {

	Class<?> getAssertable();

	void assertEquals(String message, Object expected, Object actual);
}
