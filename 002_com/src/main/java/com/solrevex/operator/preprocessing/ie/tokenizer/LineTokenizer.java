/*
 * Supplies the line-splitting step that TokenizerImpl calls for each text, so every line becomes
 * one token row.
 */
package com.solrevex.operator.preprocessing.ie.tokenizer;

import com.solrevex.operator.OperatorDescription;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class LineTokenizer extends TokenizerImpl {
	
	public LineTokenizer(OperatorDescription description) {
		super(description);		
	}

	@Override
	protected String[] tokenization(String text) {
		ArrayList <String> out = new ArrayList <String> ();
		// Each character of the separator counts as a delimiter and runs of them are skipped, so
		// blank lines give no tokens.
		StringTokenizer st = new StringTokenizer(text, System.getProperty("line.separator"));
		while(st.hasMoreTokens()) {
			out.add(st.nextToken());
		}
		String [] outText = new String [out.size()];
		out.toArray(outText);
		return outText;
	}
}
