/*
 * Builds one RuleRewriter from the configuration, error writer and namespaces at construction, and
 * hands that same instance to every caller.
 */
package org.semanticweb.kaon2;

import java.io.PrintWriter;

import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.api.reasoner.Reasoner;
import org.semanticweb.kaon2.extensionapi.rewriter.Rewriter;
import org.semanticweb.kaon2.extensionapi.rewriter.RewriterFactory;

/**
 * Factory returning a single shared rule rewriter.
 */
public class RuleRewriterFactory2 implements
		RewriterFactory<Rule, Rule> {

	/**
	 * The shared rewriter instance.
	 */
	protected final Rewriter<Rule, Rule> rewriter;

	public RuleRewriterFactory2(String configuration, PrintWriter errorWriter,
			Namespaces namespaces) {
		rewriter = new RuleRewriter(configuration,
				errorWriter, namespaces);
	}

	/**
	 * The reasoner argument is ignored, so every rewriter returned by one factory is the same
	 * object and shares any state it keeps.
	 */
	public Rewriter<Rule, Rule> createRewiter(Reasoner reasoner) {
		return (this.rewriter);
	}
}
