// Stand-in for the SolreVex host core (not in this repository, served by no registry): a failure to reach or read a repository entry.
package com.solrevex.repository;

public class RepositoryException extends Exception {

	private static final long serialVersionUID = 1L;

	public RepositoryException(String message) {
		super(message);
	}

	public RepositoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
