// Stand-in for the SolreVex host core (not in this repository, served by no registry): a piece of work that a ConcurrentOperationHelper runs on its pool.
package com.solrevex;

import com.solrevex.operator.OperatorException;

public interface AsynchronousTask {

	void run() throws OperatorException;
}
