// Stand-in for the SolreVex host core (not in this repository, served by no registry): a repository entry holding one stored object.
package com.solrevex.repository;

import com.solrevex.operator.IOObject;
import com.solrevex.tools.ProgressListener;

public interface IOObjectEntry extends Entry {

	IOObject retrieveData(ProgressListener listener) throws RepositoryException;
}
