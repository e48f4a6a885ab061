// Stand-in for the SolreVex host core (not in this repository, served by no registry): receives the progress of a long task.
package com.solrevex.tools;

public interface ProgressListener {

	void setTotal(int total);

	void setCompleted(int completed);

	void complete();
}
