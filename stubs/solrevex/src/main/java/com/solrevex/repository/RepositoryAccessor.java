// Stand-in for the SolreVex host core (not in this repository, served by no registry): who accesses a repository (for access rights).
package com.solrevex.repository;

public interface RepositoryAccessor {
}
