package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Exception;

public interface Evaluator2 extends EvaluationListener {

	/**
	 * Execute rule evaluation to completion.
	 * 
	 * @throws KAON2Exception
	 */
	void execute() throws KAON2Exception;
	
}
