/*
 * Expands each token with lemmas from WordNet synsets related to its senses. For each token, every
 * selected part of speech is looked up, each sense's synset goes through the subclass's
 * getRelatedSynset, and the words of the returned synsets are collected. The dictionary is opened
 * from the input port once per run and delivered on its output before the new document is
 * returned. The prefix, keep-original and per-part-of-speech parameters declared in
 * getParameterTypes are read back in doWork under the same names.
 */
package com.solrevex.operator.text.wordnet;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.text.Document;
import com.solrevex.operator.text.Token;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeString;

import edu.mit.jwi.IDictionary;
import edu.mit.jwi.item.IIndexWord;
import edu.mit.jwi.item.ISynset;
import edu.mit.jwi.item.ISynsetID;
import edu.mit.jwi.item.IWord;
import edu.mit.jwi.item.IWordID;
import edu.mit.jwi.item.POS;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Adds to each token the words of the synsets related to its meanings (which synsets, the subclass
 * says), each with a prefix, e.g. "hyper:animal" after "dog". All meanings of the word in each
 * selected part of speech are used; a related word is added once per token.
 */
public abstract class AbstractWordnetRelatedSynsetOperator extends AbstractWordnetOperator {

	public static final String PARAMETER_PREFIX = "prefix";

	public static final String PARAMETER_KEEP_ORIGINAL_TOKENS = "keep_original_tokens";

	/**
	 * The lower-cased part-of-speech name is appended to this prefix to form one boolean parameter
	 * per part of speech.
	 */
	public static final String PARAMETER_PREFIX_POS_TYPE = "work_on_type_";

	public AbstractWordnetRelatedSynsetOperator(OperatorDescription description) {
		super(description);
	}

	/** The synsets related to the synset. */
	protected abstract List<ISynsetID> getRelatedSynset(ISynset iSynset);

	/** The prefix of the added tokens unless the prefix parameter is set. */
	protected abstract String getDefaultPrefixString();

	@Override
	protected Document doWork(Document document) throws OperatorException {
		WordnetDictionary dict = getWordnetDicitonary();
		IDictionary dictionary;
		try {
			// Opening the dictionary can fail with an IOException, which becomes UserError 321
			// naming the dictionary directory and the cause.
			dictionary = dict.getDictionary(getProcess());
		} catch (IOException e) {
			throw new UserError(this, e, 321, new Object[] { dict.getDictionaryDirectory(), e.getMessage() });
		}
		String prefix = getParameterAsString(PARAMETER_PREFIX);
		// A null prefix becomes empty, so the added tokens carry the bare lemma.
		if (prefix == null) {
			prefix = "";
		}
		boolean keepOriginal = getParameterAsBoolean(PARAMETER_KEEP_ORIGINAL_TOKENS);
		List<POS> selectedPOSs = new ArrayList<POS>();
		for (POS pos : POS.values()) {
			if (getParameterAsBoolean(PARAMETER_PREFIX_POS_TYPE + pos.toString().toLowerCase())) {
				selectedPOSs.add(pos);
			}
		}
		List<Token> result = new ArrayList<Token>();
		for (Token token : document.getTokenSequence()) {
			// The original goes first, so each token stays ahead of its expansions.
			if (keepOriginal) {
				result.add(token);
			}
			// The LinkedHashSet drops a lemma reached again through another sense or part of
			// speech and keeps first-found order; a new set is made for each token, so one lemma
			// can follow several tokens.
			Set<String> related = new LinkedHashSet<String>();
			for (POS pos : selectedPOSs) {
				IIndexWord indexWord = dictionary.getIndexWord(token.getToken(), pos);
				// A token with no entry in this part of speech adds nothing; with keepOriginal
				// false it vanishes from the result.
				if (indexWord == null) {
					continue;
				}
				for (IWordID wordID : indexWord.getWordIDs()) {
					ISynset synset = dictionary.getWord(wordID).getSynset();
					for (ISynsetID relatedID : getRelatedSynset(synset)) {
						for (IWord word : dictionary.getSynset(relatedID).getWords()) {
							related.add(word.getLemma());
						}
					}
				}
			}
			for (String lemma : related) {
				// Each added token inherits the weight of the token it expands.
				result.add(new Token(prefix + lemma, token.getWeight()));
			}
		}
		// The dictionary is delivered only after all tokens are expanded, so an exception during
		// expansion leaves this output undelivered.
		getDictionaryOutput().deliver(dict);
		return new Document(result, document);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeString(PARAMETER_PREFIX, "The prefix of the added words.", getDefaultPrefixString(),
				false));
		types.add(new ParameterTypeBoolean(PARAMETER_KEEP_ORIGINAL_TOKENS,
				"If checked, the tokens are kept and the related words added after each; else only the related words remain.",
				true, false));
		// Every part of speech defaults to selected, under the same names that doWork reads.
		for (POS pos : POS.values()) {
			types.add(new ParameterTypeBoolean(PARAMETER_PREFIX_POS_TYPE + pos.toString().toLowerCase(),
					"If checked, meanings of words of type " + pos + " are used.", true, false));
		}
		return types;
	}
}
