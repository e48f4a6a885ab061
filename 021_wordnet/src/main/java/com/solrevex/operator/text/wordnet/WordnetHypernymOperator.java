/*
 * Supplies the hypernym relation to the shared related-synset operator: for a synset it returns
 * the synsets reached by WordNet hypernym pointers, and it gives "hyper:" as the default prefix.
 */
package com.solrevex.operator.text.wordnet;

import com.solrevex.operator.OperatorDescription;

import edu.mit.jwi.item.ISynset;
import edu.mit.jwi.item.ISynsetID;
import edu.mit.jwi.item.Pointer;

import java.util.List;

/**
 * This operator generates a all hypernyms of the words of a document.
 * 
 * 
 */

public class WordnetHypernymOperator extends AbstractWordnetRelatedSynsetOperator {

	/**
	 * Constructor.
	 */
	public WordnetHypernymOperator(OperatorDescription description) {

		super(description);
	}

	@Override
	protected List<ISynsetID> getRelatedSynset(ISynset synset) {
		return synset.getRelatedSynsets(Pointer.HYPERNYM);

	}

	@Override
	protected String getDefaultPrefixString() {
		return "hyper:";
	}
}
