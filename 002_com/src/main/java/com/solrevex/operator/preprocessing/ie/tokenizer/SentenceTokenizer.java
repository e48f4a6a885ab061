/*
 * Runs the text through SentenceSplitter, splits the result on the system line separator and
 * detaches a trailing period into a " ." suffix.
 */
package com.solrevex.operator.preprocessing.ie.tokenizer;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.preprocessing.ie.tokenizer.tools.SentenceSplitter;

public class SentenceTokenizer extends TokenizerImpl {
	
	public SentenceTokenizer(OperatorDescription description) {
		super(description);		
	}

	@Override
	protected String[] tokenization(String text) {
		SentenceSplitter sSp = new SentenceSplitter();
		text = sSp.processString(text);
		// Unlike StringTokenizer, this regex split keeps empty interior lines as empty tokens.
		String [] out = text.split(System.getProperty("line.separator"));
		for(int i=0;i<out.length;i++){
			// Example: "Hi." becomes "Hi ."; "Hi ." and a lone "." stay unchanged.
			if(out[i].endsWith(".") && out[i].length() > 1){
				if(!out[i].substring(out[i].length()-2, out[i].length()-1).equals(" ")){
					out[i] = out[i].substring(0, out[i].length()-1)+" .";
				}
			}
		}
		return out;
	}
}
