// Stand-in for the SolreVex host core (not in this repository, served by no registry): the access a process has to the repositories; the stand-in keeps none.
package com.solrevex.repository;

public class RepositoryAccessor {
}
