// KAON2 API type missing from the fragment, written from its callers (issue 17).
package org.semanticweb.kaon2.api;

import java.util.*;

public interface Request<T> {
	Request<T> setCondition(String argumentName, Object value);
	Set<T> getAll() throws KAON2Exception;
}
