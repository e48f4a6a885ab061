// Stand-in for the SolreVex host core (not in this repository, served by no registry): told how far a long task has come.
package com.solrevex.tools;

public interface ProgressListener {

	void setTotal(int total);

	void setCompleted(int completed);

	void complete();
}
