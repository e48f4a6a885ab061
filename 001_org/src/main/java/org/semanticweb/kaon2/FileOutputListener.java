/*
 * Saves term nodes into a fixed directory. Its block, evaluator, rule-set and document callbacks
 * have empty bodies, so writeTo is the only method with an effect.
 */
package org.semanticweb.kaon2;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

public class FileOutputListener {
	/** Directory to store results. */
	File directory;
	
	public FileOutputListener(File directory){
		this.directory = directory;
	}
	
	/** Writes the node into the directory and returns it; a failed write throws. */
	public TermNode writeTo(TermNode node) {
		try {
			// The checked IOException is rethrown as UncheckedIOException, so writeTo needs no
			// throws clause.
			node.save(directory);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// Returning the same node lets the write be used inline, e.g. inside an expression.
		return node;
	}
	
	public void onBegin(BlockNode node){ 
	}

	public void onEnd(BlockNode node){ 
	}

	public void onError(BlockNode node){
	}

	public void onEvaluatorStart(Evaluator2 evaluator){
	}

	public void onEvaluatorEnd(Evaluator2 evaluator){
	}

	public void onRuleSetEvaluation(RuleSetEvaluation evaluation){
	}


	public void onDocumentStart(DocumentNode node){
	}

	public void onDocumentEnd(DocumentNode node){
	}

	public void onDocumentError(DocumentNode node){
	}
}
