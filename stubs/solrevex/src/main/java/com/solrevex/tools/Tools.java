// Stand-in for the SolreVex host core (not in this repository, served by no registry): small helpers of the core.
package com.solrevex.tools;

public class Tools {

	public static String getLineSeparator() {
		return System.lineSeparator();
	}
}
