// Stand-in for the SolreVex host core (not in this repository, served by no registry): the version of the studio.
package com.solrevex;

public class SolreVexVersion {

	public String getLongVersion() {
		return "1.0-SNAPSHOT";
	}
}
