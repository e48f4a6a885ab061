// Stand-in for the SolreVex host core (not in this repository, served by no registry): is shown the entries of a repository walk; false ends the walk.
package com.solrevex.repository;

public interface RepositoryVisitor<T extends Entry> {

	boolean visit(T entry);
}
