package com.solrevex.operator.salesforce.soql;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;

/**
 * Collects the syntax errors that the SOQL lexer and parser report, so that a query can be refused with
 * the first of them.
 */
public class CustomErrorListener extends BaseErrorListener {

	private String firstError;
	private int errorCount;

	@Override
	public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine,
			String msg, RecognitionException e) {
		if (firstError == null) {
			firstError = "line " + line + ":" + charPositionInLine + " " + msg;
		}
		errorCount++;
	}

	public boolean containsError() {
		return errorCount > 0;
	}

	/** The first error as an exception; null when there was none. */
	public InvalidSOQLQuery getException() {
		return firstError == null ? null : new InvalidSOQLQuery(firstError);
	}
}
