package com.solrevex.operator.text.wordnet;

import com.solrevex.operator.OperatorDescription;

import edu.mit.jwi.item.ISynset;
import edu.mit.jwi.item.ISynsetID;
import edu.mit.jwi.item.Pointer;

import java.util.List;

/**
 * This operator generates a all hyponyms of the words of a document.
 * 
 * 
 */

public class WordnetHyponymOperator extends AbstractWordnetRelatedSynsetOperator {

	/**
	 * Constructor.
	 */
	public WordnetHyponymOperator(OperatorDescription description) {

		super(description);
	}

	/**
	 * Follows only the direct hyponym pointers of the synset, not the chain below them.
	 */
	@Override
	protected List<ISynsetID> getRelatedSynset(ISynset synset) {
		return synset.getRelatedSynsets(Pointer.HYPONYM);

	}

	/**
	 * Default prefix marking generated hyponym terms.
	 */
	@Override
	protected String getDefaultPrefixString() {
		return "hypo:";
	}
}
