/*
 * Checked exception for failures during a MapReduce run, built from a message, a cause, or both.
 */
package com.solrevex.mapreduce;

public class MapReduceException extends Exception {
	private static final long serialVersionUID = -5046572040955711100L;

	public MapReduceException(String message) {
		super(message);
	}

	public MapReduceException(Throwable caught) {
		super(caught);
	}

	public MapReduceException(String message, Throwable caught) {
		super(message, caught);
	}


}
