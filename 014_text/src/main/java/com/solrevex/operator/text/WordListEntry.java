package com.solrevex.operator.text;

import java.io.Serializable;

/**
 * The counts of one word of a word list: its total frequency over all documents, the number of
 * documents holding it, its frequency in the current document and its frequency per class.
 */
public class WordListEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String word;
	private final String wordAttributeName;
	private final int documentFrequency;
	private final double currentDocumentFrequency;
	private final double[] classFrequencies;

	/** The total frequency is the sum of the class frequencies. */
	public WordListEntry(String word, String wordAttributeName, int documentFrequency,
			double currentDocumentFrequency, double[] classFrequencies) {
		this.word = word;
		this.wordAttributeName = wordAttributeName;
		this.documentFrequency = documentFrequency;
		this.currentDocumentFrequency = currentDocumentFrequency;
		this.classFrequencies = classFrequencies.clone();
	}

	public String getWord() {
		return word;
	}

	/** The name of the attribute that holds the word in an example set. */
	public String getWordAttributeName() {
		return wordAttributeName;
	}

	public double getTotalFrequency() {
		double total = 0;
		for (double frequency : classFrequencies) {
			total += frequency;
		}
		return total;
	}

	public int getDocumentFrequency() {
		return documentFrequency;
	}

	public double getCurrentDocumentFrequency() {
		return currentDocumentFrequency;
	}

	/** The frequency in the documents of the class index; 0 for a class the entry has no count of. */
	public double getClassFrequency(int classIndex) {
		return classIndex >= 0 && classIndex < classFrequencies.length ? classFrequencies[classIndex] : 0;
	}
}
