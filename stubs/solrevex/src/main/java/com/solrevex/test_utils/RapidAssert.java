// Stand-in for the SolreVex host core (not in this repository, served by no registry): the host's test assertions: the asserter registry.
package com.solrevex.test_utils;

public class RapidAssert {

	public static final AsserterRegistry ASSERTER_REGISTRY = new AsserterRegistry();
}
