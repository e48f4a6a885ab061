// KAON2 API type missing from the fragment, written from its callers (issue 17).
package org.semanticweb.kaon2.api.reasoner;

import org.semanticweb.kaon2.api.*;

public interface Query {
	void setDistinct(boolean distinct);
	void open() throws KAON2Exception;
	int getNumberOfTuples() throws KAON2Exception;
	boolean afterLast();
	Object[] tupleBuffer();
	void next() throws KAON2Exception;
	void close() throws KAON2Exception;
	void dispose();
}
