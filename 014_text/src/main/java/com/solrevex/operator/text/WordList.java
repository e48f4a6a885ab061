package com.solrevex.operator.text;

import com.solrevex.operator.ResultObjectAdapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The words of a set of documents with their counts (WordListEntry), the number of documents, and
 * the class labels of the documents with their class indices.
 */
public class WordList extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;

	private final List<WordListEntry> entries;
	private final int numberOfDocuments;
	private final Map<String, Integer> labelIndices;

	public WordList(List<WordListEntry> entries, int numberOfDocuments, Map<String, Integer> labelIndices) {
		this.entries = new ArrayList<>(entries);
		this.numberOfDocuments = numberOfDocuments;
		this.labelIndices = new LinkedHashMap<>(labelIndices);
	}

	public List<WordListEntry> getEntries() {
		return entries;
	}

	public int size() {
		return entries.size();
	}

	public int getNumberOfDocuments() {
		return numberOfDocuments;
	}

	public int getNumberOfClasses() {
		return labelIndices.size();
	}

	/** The class label of each class index. */
	public Map<String, Integer> getLabelIndicesMap() {
		return labelIndices;
	}

	/**
	 * The total frequency of the word at a rank, the most frequent word having rank 1; 0 for a rank
	 * outside the list.
	 */
	public long getFrequencyOfRank(int rank) {
		if (rank < 1 || rank > entries.size()) {
			return 0;
		}
		List<WordListEntry> ranked = new ArrayList<>(entries);
		ranked.sort(Comparator.comparingDouble(WordListEntry::getTotalFrequency).reversed());
		return Math.round(ranked.get(rank - 1).getTotalFrequency());
	}

	@Override
	public String toResultString() {
		StringBuilder text = new StringBuilder("Word list (" + entries.size() + " words, " + numberOfDocuments
				+ " documents)");
		for (WordListEntry entry : entries) {
			text.append('\n').append(entry.getWord()).append('\t').append(entry.getTotalFrequency()).append('\t')
					.append(entry.getDocumentFrequency());
		}
		return text.toString();
	}
}
