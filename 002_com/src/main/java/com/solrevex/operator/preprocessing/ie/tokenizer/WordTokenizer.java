/*
 * Supplies the word-splitting step that TokenizerImpl calls, making each space-separated word one
 * token row.
 */
package com.solrevex.operator.preprocessing.ie.tokenizer;

import com.solrevex.operator.OperatorDescription;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class WordTokenizer extends TokenizerImpl {

	public WordTokenizer(OperatorDescription description) {
		super(description);		
	}
	
	@Override
	protected String[] tokenization(String text) {
		// Only the space character delimits, so tabs and line breaks stay inside tokens, and
		// repeated spaces give no empty tokens.
		StringTokenizer st = new StringTokenizer(text," ");
		ArrayList <String> textList = new ArrayList <String> ();
		while(st.hasMoreTokens())
			textList.add(st.nextToken());
		return textList.toArray(new String[textList.size()]);
	}
}
