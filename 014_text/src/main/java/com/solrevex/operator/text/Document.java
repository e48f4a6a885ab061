package com.solrevex.operator.text;

import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.tools.Ontology;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A text document as a sequence of tokens, with an optional label (nominal or numerical) and meta
 * data: values under keys, each with its value type (Ontology.NOMINAL, INTEGER, REAL ...).
 * A document made from a text holds that text as its one token; tokenizing replaces the sequence.
 */
public class Document extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;

	private List<Token> tokenSequence;
	private final Map<String, Object> metaDataValues = new LinkedHashMap<>();
	private final Map<String, Integer> metaDataTypes = new LinkedHashMap<>();
	private int labelType;
	private String nominalLabel;
	private double numericalLabel = Double.NaN;

	public Document(String text) {
		tokenSequence = new ArrayList<>();
		tokenSequence.add(new Token(text, 1.0f));
	}

	/** A document of the given tokens that takes over the label and meta data of another. */
	public Document(List<Token> tokenSequence, Document copyMetaFrom) {
		this.tokenSequence = new ArrayList<>(tokenSequence);
		if (copyMetaFrom != null) {
			metaDataValues.putAll(copyMetaFrom.metaDataValues);
			metaDataTypes.putAll(copyMetaFrom.metaDataTypes);
			labelType = copyMetaFrom.labelType;
			nominalLabel = copyMetaFrom.nominalLabel;
			numericalLabel = copyMetaFrom.numericalLabel;
		}
	}

	public List<Token> getTokenSequence() {
		return tokenSequence;
	}

	public void setTokenSequence(List<Token> tokenSequence) {
		this.tokenSequence = new ArrayList<>(tokenSequence);
	}

	/** The document's text: its tokens as they stand, one after the other. */
	public String getText() {
		return tokenSequence.stream().map(Token::getToken).collect(Collectors.joining());
	}

	/** The tokens separated by single blanks. */
	public String getTokenText() {
		return tokenSequence.stream().map(Token::getToken).collect(Collectors.joining(" "));
	}

	/** The text as shown to the user: label and meta data lines, then the tokens separated by blanks. */
	public String getDisplayText() {
		StringBuilder text = new StringBuilder();
		if (isLabeled()) {
			text.append("label: ").append(labelType == Ontology.NOMINAL ? nominalLabel : String.valueOf(numericalLabel))
					.append('\n');
		}
		for (Map.Entry<String, Object> entry : metaDataValues.entrySet()) {
			text.append(entry.getKey()).append(": ").append(entry.getValue()).append('\n');
		}
		return text.append(getTokenText()).toString();
	}

	public void setLabel(String nominalLabel) {
		this.labelType = Ontology.NOMINAL;
		this.nominalLabel = nominalLabel;
		this.numericalLabel = Double.NaN;
	}

	public void setLabel(double numericalLabel) {
		this.labelType = Ontology.NUMERICAL;
		this.numericalLabel = numericalLabel;
		this.nominalLabel = null;
	}

	public boolean isLabeled() {
		return labelType != 0;
	}

	/** Ontology.NOMINAL (1) or Ontology.NUMERICAL (2); 0 when unlabeled. */
	public int getLabelType() {
		return labelType;
	}

	public String getNominalLabel() {
		return nominalLabel;
	}

	public double getNumericalLabel() {
		return numericalLabel;
	}

	/** Sets the value of a meta data key; a later value replaces an earlier one. */
	public void addMetaData(String key, Object value, int valueType) {
		metaDataValues.put(key, value);
		metaDataTypes.put(key, valueType);
	}

	public Set<String> getMetaDataKeys() {
		return metaDataValues.keySet();
	}

	/** The value type of the key, or -1 when the key is not set. */
	public int getMetaDataType(String key) {
		Integer type = metaDataTypes.get(key);
		return type == null ? -1 : type;
	}

	public Object getMetaDataValue(String key) {
		return metaDataValues.get(key);
	}

	@Override
	public String toResultString() {
		return "Document (" + tokenSequence.size() + " tokens)\n" + getDisplayText();
	}

	@Override
	public String toString() {
		return toResultString();
	}
}
