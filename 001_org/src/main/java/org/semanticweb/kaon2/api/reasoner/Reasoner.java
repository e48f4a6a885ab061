// KAON2 API type missing from the fragment, written from its callers (issue 17).
package org.semanticweb.kaon2.api.reasoner;

import java.util.*;

import org.semanticweb.kaon2.api.*;
import org.semanticweb.kaon2.api.logic.*;

public interface Reasoner {
	boolean isSatisfiable() throws KAON2Exception, InterruptedException;
	Query createQuery(Predicate predicate) throws KAON2Exception;
	Collection<Rule> getReductionToDisjunctiveDatalog(boolean a, boolean b, boolean c, boolean d) throws KAON2Exception, InterruptedException;
	void dispose();
}
