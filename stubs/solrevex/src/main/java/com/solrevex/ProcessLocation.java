// Stand-in for the SolreVex host core (not in this repository, served by no registry): where a process is stored.
package com.solrevex;

public interface ProcessLocation {

	/** The process's name without folder or extension. */
	String getShortName();
}
