// Stand-in for the document-making operators of the SolreVex text extension (not in this repository, served by no
// registry): splits a document's text into tokens at every character that is no letter or digit.
package com.solrevex.operator.text.standin;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.text.Document;
import com.solrevex.operator.text.Token;

public class Tokenize extends Operator {

	private final InputPort input = getInputPorts().createPort("document", Document.class);
	private final OutputPort output = getOutputPorts().createPort("document");

	public Tokenize(OperatorDescription description) {
		super(description);
		getTransformer().addPassThroughRule(input, output);
	}

	@Override
	public void doWork() throws OperatorException {
		Document document = input.getData(Document.class);
		List<Token> tokens = new ArrayList<>();
		for (String word : document.getText().split("[^\\p{L}\\p{N}]+")) {
			if (!word.isEmpty()) {
				tokens.add(new Token(word, 1.0f));
			}
		}
		output.deliver(new Document(tokens, document));
	}
}
