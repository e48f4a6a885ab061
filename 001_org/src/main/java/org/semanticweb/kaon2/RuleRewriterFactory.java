package org.semanticweb.kaon2;

import java.io.PrintWriter;

import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.api.reasoner.Reasoner;
import org.semanticweb.kaon2.extensionapi.rewriter.Rewriter;
import org.semanticweb.kaon2.extensionapi.rewriter.RewriterFactory;

/**
 * A <code>RewriterFactory</code> that always hands out the same
 * <code>RuleRewriter</code>.
 */
public class RuleRewriterFactory implements RewriterFactory<Rule,Rule> {
	
	//////////////////////////////////////////////////////////////////////////////
	// Attributes
	//////////////////////////////////////////////////////////////////////////////
	
	/**
	 * This is the only rewriter that we return.
	 */
	protected final Rewriter<Rule,Rule> rewriter;
	
	//////////////////////////////////////////////////////////////////////////////
	// Constructors
	//////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Creates the factory together with the single <code>RuleRewriter</code>
	 * built from the given arguments.
	 */
	public RuleRewriterFactory(String endOfLine,PrintWriter writer,Namespaces namespaces) {
		rewriter=new RuleRewriter(endOfLine,writer,namespaces);
	}
	
	//////////////////////////////////////////////////////////////////////////////
	// Methods
	//////////////////////////////////////////////////////////////////////////////
	
	public Rewriter<Rule,Rule> createRewiter(Reasoner reasoner) {
		return rewriter;
	}
}
