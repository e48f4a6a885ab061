// Stand-in for the SolreVex host core (not in this repository, served by no registry): who accesses the repository on behalf of a process.
package com.solrevex.repository;

public interface RepositoryAccessor {
}
