/*
 * Scores each document's sentiment by mapping its tokens to WordNet synsets and those synsets to
 * SentiWordNet values. A static table is built once from a bundled tab-separated resource under a
 * class lock and maps "POS tag#offset" keys to the positive minus the negative score. doWork looks
 * up every distinct token for each enabled part of speech and averages each word's synset scores
 * with rank weights 1, 1/2, 1/3 and so on. It keeps words whose absolute score reaches the
 * threshold and stores their mean. The WordNet dictionary is opened through getDictionary, which
 * also arranges its closing at process end, and is passed on unchanged.
 */
package com.solrevex.operator.text.wordnet;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.text.Document;
import com.solrevex.operator.text.Token;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.Tools;

import edu.mit.jwi.IDictionary;
import edu.mit.jwi.item.IIndexWord;
import edu.mit.jwi.item.ISynsetID;
import edu.mit.jwi.item.IWord;
import edu.mit.jwi.item.IWordID;
import edu.mit.jwi.item.POS;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This operator uses the SentiWordNet_3.0.0 to calculate a sentiment value for a
 * document. This value is stored in the document's meta data with the key "sentiment".
 * 
 */
public class WordnetSentimentOperator extends AbstractWordnetOperator {

	public static final String PARAMETER_THRESHOLD = "threshold";
	public static final String PARAMETER_POS_TYPE_NOUN = "use_nouns";
	public static final String PARAMETER_POS_TYPE_VERB = "use_verbs";
	public static final String PARAMETER_POS_TYPE_ADJECTIVE = "use_adjectives";
	public static final String PARAMETER_POS_TYPE_ADVERB = "use_adverbs";
	/**
	 * Shared by all instances and filled lazily by getSentiWordnetDict; null means it has not been
	 * loaded yet.
	 */
	private static Map<String, Double> sentiWordnetDict = null;
	
	
	private static synchronized Map<String, Double> getSentiWordnetDict(Operator op) throws UserError {
		if (sentiWordnetDict == null) {
			Map<String, Double> dict = new HashMap<String, Double>();
			URL sentiFile = Tools.getResource("SentiWordNet_3.0.0_20130122.txt");
			BufferedReader csv = null;
            try
            {
                csv =  new BufferedReader(new InputStreamReader(sentiFile.openStream()));
                String line = "";
                while ((line = csv.readLine()) != null)
                {
                    // use tab as separator
                    String[] data = line.split("\t");
                    // Skips lines starting with '#', lines with fewer than four columns and lines
                    // without an offset. Column 0 is the POS tag, column 1 the synset offset, and
                    // columns 2 and 3 the positive and negative scores.
                    if (data.length > 3 && data[1].length() > 0 && data[0].charAt(0) != '#'){
                    	// For example, positive 0.625 and negative 0.125 store 0.5.
                    	double sentiVal = Double.parseDouble(data[2])-Double.parseDouble(data[3]);
                    	// Parsing the offset as an int drops leading zeros, so "00001740" with tag
                    	// n becomes key "n#1740". This matches the key built from getOffset() in
                    	// doWork.
                    	dict.put(data[0]+"#" + Integer.parseInt(data[1]), sentiVal);
                    }
                }               

            } catch (IOException e) {
                throw new UserError(op, e, 321, new Object[]{ sentiFile, e.getMessage() });

            }finally {
                try {
                    if (csv != null)
                    	csv.close();
                } catch (IOException e) { }
            }
            // The field is assigned only after a full read, so a failed load leaves it null and
            // the next call tries again.
            sentiWordnetDict = dict;
			
		}
		return sentiWordnetDict;
	}

	public WordnetSentimentOperator(OperatorDescription description) {

		super(description);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		ParameterTypeDouble threshold = new ParameterTypeDouble(PARAMETER_THRESHOLD, 
				"This parameter defines minimum absolute sentiment value of a word that is used for sentiment analysis. " +
				"E.g. set to 0.2 only words with a sentiment value above 0.5 and below -0.5 will be used to calculcate the sentiment of a document.", 0.0, 1, 0.05, false);
		threshold.setOptional(false);
		types.add(threshold);
		types.add(new ParameterTypeBoolean(PARAMETER_POS_TYPE_NOUN,
				"If checked, words of type noun will be used for calcutaing sentiment value.", true, false));
		types.add(new ParameterTypeBoolean(PARAMETER_POS_TYPE_VERB,
				"If checked, words of type verb will be used for calcutaing sentiment value.", true, false));
		types.add(new ParameterTypeBoolean(PARAMETER_POS_TYPE_ADJECTIVE,
				"If checked, words of adjective noun will be used for calcutaing sentiment value.", true, false));
		types.add(new ParameterTypeBoolean(PARAMETER_POS_TYPE_ADVERB,
				"If checked, words of type adverb will be used for calcutaing sentiment value.", true, false));
		return types;
	}
	@Override
	protected Document doWork(Document document) throws OperatorException {

		double threshold = getParameterAsDouble(PARAMETER_THRESHOLD);
		Map<String, Double> sentiWordnetDict = getSentiWordnetDict(this);
		WordnetDictionary wordNetDict = getWordnetDicitonary();

		IDictionary dictionary = null;
		try {
			// Opens the dictionary if it is closed and registers it to be closed when the process
			// ends.
			dictionary = wordNetDict.getDictionary(getProcess());
			Map<String, List<ISynsetID>> synsetsIDs = new HashMap<String, List<ISynsetID>>();
			List<POS> selectedPOSs = new LinkedList<POS>();
			
			// get a collection of POSs that are checked to use sentiment value
			if(getParameterAsBoolean(PARAMETER_POS_TYPE_NOUN))
				selectedPOSs.add(POS.NOUN);
			if(getParameterAsBoolean(PARAMETER_POS_TYPE_VERB))
				selectedPOSs.add(POS.VERB);
			if(getParameterAsBoolean(PARAMETER_POS_TYPE_ADJECTIVE))
				selectedPOSs.add(POS.ADJECTIVE);
			if(getParameterAsBoolean(PARAMETER_POS_TYPE_ADVERB))
				selectedPOSs.add(POS.ADVERB);
			
			// loop through the tokens of the document and find all their potential meanings, i.e. all possible synsetIDs.
			for(Token token : document.getTokenSequence()) {
				String word = token.getToken();
				for(POS pos : selectedPOSs) {
					String wordPOSKey = pos.getTag() + "#" + word;
					// Each word/POS pair is looked up once per document, so a token repeated ten
					// times still contributes one word score. Words unknown for a POS get no entry
					// and add nothing.
					if(synsetsIDs.get(wordPOSKey) == null){
						List<ISynsetID> relatedSynsetsIDResultList = new LinkedList<ISynsetID>();
						IIndexWord idxWord = dictionary.getIndexWord(word, pos);
						if(idxWord == null){
							continue;
						}				
						List<IWordID> wordMeanings = idxWord.getWordIDs();				
						for (IWordID wordMeaning : wordMeanings) {
							IWord iword = dictionary.getWord(wordMeaning);
							// The list keeps the order of getWordIDs, and a sense's position in it
							// sets its weight below.
							relatedSynsetsIDResultList.add(iword.getSynset().getID());
						}
						synsetsIDs.put(wordPOSKey, relatedSynsetsIDResultList);
					} 
				}
			}

			double documentScore = 0;
			int nrOfScores = 0;
			// Calculate the score of the document:
			for (String wordPOSkey : synsetsIDs.keySet()) {
				List<ISynsetID> synsetIDs = synsetsIDs.get(wordPOSkey);

				double wordScore = 0;

				double weightSum = 0;
				int i = 0;

				// Calcuate the score for each word: Loop through the synsetsIDs of each word/part-of-speech-combination and
				// weight each score accordingly. The differently weighted scores are then added. 
				// Since the identification of the word sense is still very error-prone, each score is weighted by its frequency in wordnet's corpus.
				for(ISynsetID synsetID : synsetIDs) {
					String sentiWordNetID = synsetID.getPOS().getTag()+"#"+synsetID.getOffset();
					Double wordSentiment = sentiWordnetDict.get(sentiWordNetID);
					// Every synset from WordNet must have a SentiWordNet entry. A missing key
					// means the two resources do not match, and the run stops with an error.
					if (wordSentiment == null) {
						throw new UserError(this, "wordnet.wrong_version", new Object[] { 321, "wordnet.wrong_version.long" } );
					}
					// Example: three senses scored 0.5, 0 and -0.25 get weights 1, 0.5 and 0.333.
					// The weighted sum 0.4167 divided by 1.8333 gives a word score of about 0.227.
					double weight = 1.0/(i+1); // weight each score by the rank in the WORDNET corpus
					wordScore += weight*wordSentiment;
					weightSum += weight;
					i++;

				}
				// An empty sense list leaves weightSum and wordScore at 0, which avoids a division
				// by zero.
				if(weightSum != 0)
					wordScore = wordScore/weightSum;
				// With threshold 0.3 the example word (0.227) is ignored. With threshold 0 every
				// word counts, including words scoring 0.
				if(Math.abs(wordScore) >= threshold){
					documentScore = documentScore + wordScore;
					nrOfScores++;
					
				}

			}

			// Takes the mean of the kept word scores; when no word passes the threshold the score
			// stays 0.
			if(documentScore !=0 && nrOfScores != 0)
				documentScore = documentScore/nrOfScores;

			document.addMetaData("sentiment", documentScore, Ontology.REAL);
			// Passes the same WordnetDictionary on through the dictionary output.
			getDictionaryOutput().deliver(wordNetDict);
			return document;

		} catch (IOException e) {
			// IO failures while opening or reading the dictionary become user error 321 naming its
			// directory.
			throw new UserError(this, e, 321, new Object[]{ wordNetDict.getDictionaryDirectory(), e.getMessage() });
		}
	}
}
