package com.solrevex.operator.text.wordnet;

import com.solrevex.operator.OperatorDescription;

import edu.mit.jwi.item.ISynset;
import edu.mit.jwi.item.ISynsetID;

import java.util.LinkedList;
import java.util.List;

/**
 * Related-synset operator that uses the word's own synset, i.e. its synonyms.
 * 
 *
 */
public class WordnetSynonymOperator extends AbstractWordnetRelatedSynsetOperator {

	public WordnetSynonymOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	protected List<ISynsetID> getRelatedSynset(ISynset iSynset) {
		// Returns a list containing only the ID of the given synset itself
		List<ISynsetID> resultList = new LinkedList<ISynsetID>();
		// The synset's own ID is the only related synset, so the output is the word's synonyms.
		resultList.add(iSynset.getID());
		return resultList;
	}

	@Override
	protected String getDefaultPrefixString() {
		// Marks the tokens this operator adds as synonyms.
		return "syn:";
	}	
}
