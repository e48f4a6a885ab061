/*
 * Replaces each token of a document with its WordNet stems, looked up for every part of speech
 * whose work_on_type_ flag is set. doWork loads the dictionary, builds a stemmer over it and
 * collects each word's stems across the selected parts of speech. Depending on three boolean
 * parameters, it then emits one token per stem, only the first stem, or the original word. It
 * delivers the dictionary to the dictionary output before returning the new document.
 * getParameterTypes and getSelectedPOSs must build the per-POS parameter names the same way.
 */
package com.solrevex.operator.text.wordnet;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.text.Document;
import com.solrevex.operator.text.Token;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;

import edu.mit.jwi.IDictionary;
import edu.mit.jwi.item.IIndexWord;
import edu.mit.jwi.item.POS;
import edu.mit.jwi.morph.WordnetStemmer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Stems all tokens with the WordNet stemmer
 * 
 *
 */
public class WordnetStemmingOperator extends AbstractWordnetOperator  {

	public static final String PARAMETER_KEEP_UNMATCHED_STEMS = "keep_unmatched_stems";
	
	public static final String PARAMETER_KEEP_UNMATCHED_TOKENS = "keep_unmatched_tokens";
	
	/**
	 * Joined with the lowercased POS name to form one parameter per part of speech.
	 */
	public static final String PARAMETER_PREFIX_POS_TYPE = "work_on_type_";
	
	public static final String PARAMETER_ALLOW_AMBIGUITY = "allow_ambiguity";
	
	public WordnetStemmingOperator(OperatorDescription description) {
		super(description);
	}

	
	@Override
	protected Document doWork(Document document) throws OperatorException {
		WordnetDictionary dict = getWordnetDicitonary();
		
		List<Token> stemmedSequence = new ArrayList<Token>(document.getTokenSequence().size());
		IDictionary dictionary=null;
		try {
			dictionary = dict.getDictionary(getProcess());
		} catch (IOException e) {
			// An I/O failure while loading the dictionary becomes user error 321, carrying the
			// dictionary directory and the cause message.
			throw new UserError(this, e, 321, new Object[] { dict.getDictionaryDirectory(), e.getMessage() });
		}
		WordnetStemmer wordnetStemmer = new WordnetStemmer(dictionary);
		// If no part of speech is selected, no token gets a stem, so tokens survive only when
		// unmatched tokens are kept.
		List<POS> selectedPOSs = getSelectedPOSs();
		boolean allowAmbiguity = getParameterAsBoolean(PARAMETER_ALLOW_AMBIGUITY);
		boolean keepUnmatchedStems = getParameterAsBoolean(PARAMETER_KEEP_UNMATCHED_STEMS);
		boolean keepUnmatchedTokens = getParameterAsBoolean(PARAMETER_KEEP_UNMATCHED_TOKENS);
		for (Token token : document.getTokenSequence()) {
			// The insertion-ordered set merges a stem found under several parts of speech and
			// keeps first-found order. Without ambiguity, the stem comes from the earliest
			// selected POS that yields one.
			Set<String> stems = new LinkedHashSet<String>();
			String word = token.getToken();
			for (POS pos : selectedPOSs) {
				try {
					List<String> stemsForThisPOS = wordnetStemmer.findStems(word, pos);
					// Candidates with no index entry for this POS are removed in place through the
					// iterator before they are merged.
					if (!keepUnmatchedStems) {
						Iterator<String> stemIterator = stemsForThisPOS.iterator();
						while (stemIterator.hasNext()) {
							String stem = stemIterator.next();
							IIndexWord indexWord = dictionary.getIndexWord(stem, pos);
							if (indexWord == null) stemIterator.remove();
						}
					}
					stems.addAll(stemsForThisPOS);
				} catch (Exception e) {
					getLogger().warning("Failed to lookup stem for: "+word);
				}
			}
			// A word with no stem is dropped unless unmatched tokens are kept, in which case the
			// original word is emitted unchanged.
			if (stems.isEmpty()) {
				if (keepUnmatchedTokens) {
					stemmedSequence.add(new Token(word, 1.0f));
				}
			} else {
				if (allowAmbiguity) {
					for (String stem : stems) {
						stemmedSequence.add(new Token(stem, 1.0f));
					}
				} else {
					// we only add the first stem
					stemmedSequence.add(new Token(stems.iterator().next(), 1.0f)); // TODO: Really always add the first? What about sorting?
				}
			}
		}
		getDictionaryOutput().deliver(getWordnetDicitonary());
		return new Document(stemmedSequence, document);
	}

	/**
	 * Follows POS enum order, which fixes the order in which stems are tried and merged.
	 */
	private List<POS> getSelectedPOSs() {
		List<POS> result = new LinkedList<POS>();
		for (POS pos : POS.values()) {			
			if (getParameterAsBoolean(PARAMETER_PREFIX_POS_TYPE+pos.toString().toLowerCase())) {
				result.add(pos);
			}
		}
		return result;
	}
	
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeBoolean(PARAMETER_ALLOW_AMBIGUITY, "If checked, multiple possible stems will be added if found", false, false));
		types.add(new ParameterTypeBoolean(PARAMETER_KEEP_UNMATCHED_STEMS, "If checked, stems are kept also when the stems themselves are not contained in the dictionary.", false, false));
		types.add(new ParameterTypeBoolean(PARAMETER_KEEP_UNMATCHED_TOKENS, "If checked, tokens are kept also when the steming algorithm does not return a stem.", false, false));
		for (POS pos : POS.values()) {
			types.add(new ParameterTypeBoolean(PARAMETER_PREFIX_POS_TYPE + pos.toString().toLowerCase(), "If checked, words of type "+pos+" will be stemmed.", true, false));
		}
		return types;
	}
}
