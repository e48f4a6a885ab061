// Stand-in for the SolreVex host core (not in this repository, served by no registry): an entry of the repository.
package com.solrevex.repository;

public interface Entry {

	String getName();

	/** "data" for an example set, "model" for a model, "object" for any other object. */
	String getType();
}
